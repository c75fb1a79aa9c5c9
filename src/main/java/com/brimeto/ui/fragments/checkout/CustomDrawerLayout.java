/*
 * A DrawerLayout that accepts any parent measure mode by turning both incoming specs into EXACTLY
 * specs of the same size before measuring.
 */
package com.brimeto.ui.fragments.checkout;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;

public class CustomDrawerLayout extends DrawerLayout
{
   public CustomDrawerLayout(Context context)
   {
      super(context);
   }

   public CustomDrawerLayout(Context context, AttributeSet attrs)
   {
      super(context, attrs);
   }

   public CustomDrawerLayout(Context context, AttributeSet attrs, int defStyle)
   {
      super(context, attrs, defStyle);
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
   {
      // DrawerLayout requires EXACTLY specs, so the size is kept and only the mode is replaced.
      // For example, an AT_MOST 800 height becomes EXACTLY 800.
      int specWidthSize = MeasureSpec.getSize(widthMeasureSpec);
      int specHeightSize = MeasureSpec.getSize(heightMeasureSpec);
      super.onMeasure(MeasureSpec.makeMeasureSpec(specWidthSize, MeasureSpec.EXACTLY),
              MeasureSpec.makeMeasureSpec(specHeightSize, MeasureSpec.EXACTLY));
   }
}
