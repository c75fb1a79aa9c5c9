/*
 * Shows a service info text in a popover. The caller sets the text with setServiceInfo and
 * optionally a position with setPosition before the view is created. On tablets with both
 * coordinates set, the popover is translated to that position; otherwise it is centred with 15 dp
 * margins. Tapping the outer layout or rotating the device calls goBack.
 */
package com.brimeto.ui.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.ui.activities.NavigationActivity;

public class TabletInfoPopoverFragment extends BaseFragment {
    TextView serviceInfoView;
    FrameLayout popoverView;
    FrameLayout popoverLayout;

    private String serviceInfo = "";
    /**
     * -1 marks an unset coordinate; if either stays -1, the popover is centred instead of
     * translated.
     */
    private int translationX = -1;
    private int translationY = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tablet_info_popover_fragment, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        serviceInfoView = (TextView) view.findViewById(R.id.tabletServiceInfo);
        popoverView = (FrameLayout) view.findViewById(R.id.popover_view);
        popoverLayout = (FrameLayout) view.findViewById(R.id.popover_layout);
        if (CoreUtils.isTablet() && translationX != -1 && translationY != -1) {
            popoverView.setTranslationX(translationX);
            popoverView.setTranslationY(translationY);
        } else {
            // Copies the current layout params, so width and height are kept and only the gravity
            // and margins change.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(popoverView.getLayoutParams());
            params.gravity = Gravity.CENTER;
            params.setMargins(CoreUtils.dpToPx(15.0), CoreUtils.dpToPx(15.0), CoreUtils.dpToPx(15.0), CoreUtils.dpToPx(15.0));
            popoverView.setLayoutParams(params);
        }
        serviceInfoView.setText(serviceInfo);
        popoverLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationActivity.getInstance().goBack();
            }
        });
    }

    @Override
    protected void onOrientationChange(Configuration newConfig) {
        super.onOrientationChange(newConfig);
        // Rotation dismisses the popover instead of repositioning it.
        NavigationActivity.getInstance().goBack();
    }

    public void setServiceInfo(String serviceInfo) {
        this.serviceInfo = serviceInfo;
    }

    /**
     * Values are read only in onViewCreated, so calling this after the view exists has no visible
     * effect.
     */
    public void setPosition(int x, int y) {
        translationX = x;
        translationY = y;
    }
}
