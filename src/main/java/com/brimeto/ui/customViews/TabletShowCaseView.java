/*
 * A linear layout that inflates its showcase layout and gives the header text a bold font and the
 * body text a regular one. Every constructor calls initViews, so the children exist whether the
 * view is built in code or from XML.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimeto.R;
import com.brimeto.core.FontManager;

public class TabletShowCaseView extends LinearLayout {

    private TextView headerText;
    private TextView showcaseText;

    public TabletShowCaseView(Context context) {
        super(context);
        initViews();
    }

    public TabletShowCaseView(Context context, final AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public TabletShowCaseView(Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The inflated views are attached to this view, which is what lets the findViewById calls
        // below find them.
        inflater.inflate(R.layout.tablet_show_case_view, this, true);

        headerText = (TextView) findViewById(R.id.header_text);
        headerText.setTypeface(FontManager.loadTypeface(FontManager.Font.Bold));

        showcaseText = (TextView) findViewById(R.id.showcase_text);
        showcaseText.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
    }

}
