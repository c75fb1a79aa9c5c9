/*
 * Shows one fragment at a time inside a tablet popover with a blurred background, using the child
 * fragment manager. showFragment records the fragment and its canonical class name. If the view
 * already exists the fragment is added at once; otherwise onViewCreated adds it. Each fragment
 * replaces the content of one of two containers, chosen by fitToScreen, and is pushed onto the
 * child back stack under its class name. getTopFragment uses that name to find the visible
 * fragment. Tapping the blur closes the popover through NavigationActivity.
 */
package com.brimeto.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brimeto.R;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.fragments.basket.check.NewCheckFragment;
import com.brimeto.ui.fragments.catalog.tablet.BlurFrameLayout;

public class TabletCenterPopover extends BaseFragment {
    private Fragment popoverFragment;
    public String fragmentTag;
    /**
     * Must be set before the view is created or a fragment is shown. It decides which container is
     * visible and which one showInPopover targets.
     */
    private boolean fitToScreen = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tablet_center_popover, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FrameLayout mPopoverLayout = (FrameLayout) view.findViewById(R.id.place_for_popover);
        FrameLayout mFitLayout = (FrameLayout) view.findViewById(R.id.place_for_popover_fit);
        if (fitToScreen) {
            mPopoverLayout.setVisibility(View.GONE);
            mFitLayout.setVisibility(View.VISIBLE);
        } else {
            mPopoverLayout.setVisibility(View.VISIBLE);
            mFitLayout.setVisibility(View.GONE);
        }
        BlurFrameLayout blurLayout = (BlurFrameLayout) getSelfLayout()
                .findViewById(R.id.blur_background);
        blurLayout.setOnClickListener(new BlurClickListener());
        blurLayout.setNeedNavBar(true);
        // Adds a fragment passed to showFragment before the view existed; the isAdded check avoids
        // adding it a second time.
        if (popoverFragment != null && !popoverFragment.isAdded()) {
            showInPopover();
        }
    }

    public void showFragment(Fragment fragment) {
        popoverFragment = fragment;
        fragmentTag = fragment.getClass().getCanonicalName();
        if (getView() != null) {
            showInPopover();
        }
    }

    public boolean canGoBack() {
        // Going back is allowed only with more than one entry, so popFragment always leaves one
        // fragment in the popover.
        return (getChildFragmentManager().getBackStackEntryCount() > 1);
    }

    public void popFragment() {
        getChildFragmentManager().popBackStack();
    }

    private void showInPopover() {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // The back stack entry name equals the fragment tag, which lets getTopFragment find the
        // fragment from the top entry's name.
        transaction.addToBackStack(popoverFragment.getClass().getCanonicalName());
        transaction.replace(fitToScreen ? R.id.place_for_popover_fit : R.id.place_for_popover, popoverFragment,
                popoverFragment.getClass().getCanonicalName());
        transaction.commit();
    }

    public Fragment getTopFragment() {
        FragmentManager fm = getChildFragmentManager();
        if (fm != null && fm.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry fc =
                    fm.getBackStackEntryAt(fm.getBackStackEntryCount() -
                            1);
            if (fc != null) {
                return
                        fm.findFragmentByTag(fc.getName());
            }
        }
        return null;
    }

    public void setFitToScreen(boolean fit) {
        fitToScreen = fit;
    }

    private class BlurClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // If a NewCheckFragment is on top, the activity's back stack is popped back through
            // its first entry, inclusive, before the popover closes and the main screen is shown.
            // Otherwise the popover only closes.
            if (getTopFragment() instanceof NewCheckFragment) {
                String checkPopoverTag = getActivity().getSupportFragmentManager().getBackStackEntryAt(0).getName();
                getActivity().getSupportFragmentManager().popBackStackImmediate(checkPopoverTag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                NavigationActivity.getInstance().closeTabletPopover();
                NavigationActivity.getInstance().showMainScreen();
            } else {
                NavigationActivity.getInstance().closeTabletPopover();
            }
        }
    }
}
