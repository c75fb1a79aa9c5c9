/*
 * Runs a tablet header with a catalog button and a location container holding a pin icon and a
 * label; the container starts hidden. setCatalogMode picks showing or hiding the container. Each
 * path runs a 250 ms translationX animation whose listener switches the container's visibility,
 * slides the NavigationView and keeps the catalog button disabled while it runs. The animating
 * flag tracks that window and is read through isAnimating.
 */
package com.brimeto.ui.customViews;

import android.animation.Animator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.ui.activities.NavigationActivity;

public class CatalogTabletView extends LinearLayout {

    private SVGButton catalogButton;
    private TextView locationLabel;
    /**
     * Set true in onAnimationStart and false again in onAnimationEnd or onAnimationCancel, so it
     * covers both the show and the hide animation.
     */
    private boolean animating = false;
    private SVGButton locationButton;
    private LinearLayout container;

    public enum CatalogTabletMode {
        SHOW_USER_LOCATION, DEFAULT
    }

    public CatalogTabletView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.catalog_tablet_view, this, true);

        container = (LinearLayout) findViewById(R.id.container_button);
        // Starting as GONE is what lets the first SHOW_USER_LOCATION call pass the visibility
        // check in showUserLocation and run its animation.
        container.setVisibility(GONE);
        container.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the catalog first, then the location groups.
                NavigationActivity.getInstance().showCatalog();
                NavigationActivity.getInstance().showLocationGroups();
            }
        });


        locationButton = (SVGButton) findViewById(R.id.location_button);
        locationButton.setImageUrls("images/navigationView/icon_pin.svgz", "images/navigationView/icon_pin.svgz");
        locationButton.setDrawStyle(SVGButton.DrawStyle.ASPECT_FIT);
        locationButton.setImagePadding(0, CoreUtils.dpToPx(9.0), 0, CoreUtils.dpToPx(9.0));

        locationLabel = (TextView) findViewById(R.id.location_button_label);
        locationLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));

        catalogButton = (SVGButton) findViewById(R.id.catalog_button);
        catalogButton.setImageUrls("images/navigationView/icon_menu.svgz", "images/navigationView/icon_menu_pressed.svgz");
        catalogButton.setDrawStyle(SVGButton.DrawStyle.ASPECT_FIT);
        catalogButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationActivity.getInstance().showCatalog();
            }
        });
    }

    /**
     * Only SHOW_USER_LOCATION shows the container; DEFAULT, or a null mode (which fails the
     * equality check), hides it.
     */
    public void setCatalogMode(CatalogTabletMode mode) {
        if (mode == CatalogTabletMode.SHOW_USER_LOCATION) {
            showUserLocation();
        } else {
            hideUserLocation();
        }
    }

    public void setUserLocationName(String locationName) {
        locationLabel.setText(locationName);
    }

    public boolean isAnimating() {
        return animating;
    }


    private void showUserLocation() {
        // The show animation runs only from GONE, so a call while the container is already visible
        // does nothing.
        if (container.getVisibility() == GONE) {
            container.animate().translationX(CoreUtils.dpToPx(0.0)).setDuration(250).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    NavigationView.getInstance().slideToRight();
                    catalogButton.setEnabled(false);
                    animating = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The container turns visible only once the animation finishes, so it stays
                    // GONE for the whole 250 ms.
                    container.setVisibility(VISIBLE);
                    catalogButton.setEnabled(true);
                    animating = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    // On cancel the container is still GONE, so the navigation view slides back
                    // left to match.
                    NavigationView.getInstance().slideToLeft();
                    catalogButton.setEnabled(true);
                    animating = false;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

        }
    }

    private void hideUserLocation() {
        // The hide animation runs only for a visible container; otherwise the else branch handles
        // it.
        if (container.getVisibility() == VISIBLE) {
            container.animate().setDuration(250).translationX(CoreUtils.dpToPx(0.0)).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Unlike showing, hiding removes the container at the start of the animation
                    // rather than at the end.
                    container.setVisibility(GONE);
                    NavigationView.getInstance().slideToLeft();
                    catalogButton.setEnabled(false);
                    animating = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    catalogButton.setEnabled(true);
                    animating = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    catalogButton.setEnabled(true);
                    animating = false;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        } else {
            // Cancelling a running show animation fires its onAnimationCancel, which slides the
            // navigation view back left, re-enables the catalog button and clears animating before
            // the container is forced to GONE.
            container.animate().cancel();
            container.setVisibility(GONE);
        }
    }


}
