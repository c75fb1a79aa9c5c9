/*
 * Lets a view shown as a map marker's info window receive touches. setMap and setMarkerInfoWindow
 * supply the map, the marker and the window view, and dispatchTouchEvent forwards a shifted copy
 * of each touch to that view while the marker's window is shown.
 */
package com.brimeto.ui.fragments.checkout;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

public class MapWrapperLayout extends RelativeLayout
{
   /**
    * The gap in screen pixels between the window's bottom edge and the marker's projected point.
    */
   private int infoWindowOffsetY;
   private GoogleMap map;
   private Marker marker;
   private View infoWindow;

   public MapWrapperLayout(Context context)
   {
      super(context);
   }

   public MapWrapperLayout(Context context, AttributeSet attrs)
   {
      super(context, attrs);
   }

   public MapWrapperLayout(Context context, AttributeSet attrs, int defStyle)
   {
      super(context, attrs, defStyle);
   }

   public void setMap(GoogleMap map, int infoWindowOffsetY)
   {
      this.map = map;
      this.infoWindowOffsetY = infoWindowOffsetY;
   }

   public void setMarkerInfoWindow(Marker marker, View infoWindow)
   {
      this.marker = marker;
      this.infoWindow = infoWindow;
   }

   @Override
   public boolean dispatchTouchEvent(MotionEvent ev)
   {
      boolean ret = false;
      if (marker != null && marker.isInfoWindowShown() && map != null && infoWindow != null)
      {
         Point point = map.getProjection().toScreenLocation(marker.getPosition());
         MotionEvent copyEv = MotionEvent.obtain(ev);
         // Turns the touch into coordinates local to the window, which is centered over the marker
         // with its bottom infoWindowOffsetY above it. For a marker at (500,900), a 200x100 window
         // and an offset of 40, a touch at (450,820) becomes (50,60).
         copyEv.offsetLocation(-point.x + (infoWindow.getWidth() / 2), -point.y + infoWindow.getHeight() + infoWindowOffsetY);
         ret = infoWindow.dispatchTouchEvent(copyEv);
      }
      // The map gets the original event only when the info window did not consume it.
      ret = ret || super.dispatchTouchEvent(ev);
      return ret;
   }
}
