/*
 * Tablet variant of the list's top panel: it looks up its back, list-mode, update, filter and sort
 * views and forwards each click to the delegate held by TopPanelView. Every constructor runs init
 * after the superclass constructor, so the view lookups depend on the layout being present by
 * then. Enabling the sort or filter buttons shows or hides them rather than disabling them. While
 * a refresh is running, the update button spins and ignores clicks until stopAnimateUpdateButton
 * resets it.
 */
package com.brimeto.ui.fragments.items.itemsList.tablet;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.ui.customViews.SVGButton;
import com.brimeto.ui.fragments.items.itemsList.TopPanelView;

public class TopPanelViewTablet extends TopPanelView {

    @SuppressWarnings("unused")
    private static final String TAG = TopPanelViewTablet.class.getSimpleName();

    private ImageView backButton;
    private SVGButton changeModeButton;
    private SVGButton updateButton;

    private TextView filterButton;
    private TextView sortButton;

    /**
     * Holds the running spin so it can be cancelled; null when no animation is active.
     */
    private ObjectAnimator rotateAnimation;

    public TopPanelViewTablet(Context context) {
        super(context);
        init();
    }

    public TopPanelViewTablet(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TopPanelViewTablet(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    protected void init() {
        super.init();

        // super.init runs first; the lookups below would return null if the base had not yet put
        // the layout in place.
        backButton = (ImageView)findViewById(R.id.backButton);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delegate reference is checked on every click, so clicks made when there is
                // no delegate are dropped.
                if(delegate.get() != null)
                    delegate.get().backButtonClicked();
            }
        });

        changeModeButton = (SVGButton)findViewById(R.id.list_type_button);
        // Takes the asset paths of the normal and pressed images.
        changeModeButton.setImageUrls("images/itemsList/topPanel/tablet/change_mode_button.svgz",
                "images/itemsList/topPanel/tablet/change_mode_button_pressed.svgz");
        changeModeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(delegate.get() != null)
                    delegate.get().listTypeButtonClicked();
            }
        });

        updateButton = (SVGButton)findViewById(R.id.update_button);
        updateButton.setImageUrls("images/itemsList/topPanel/tablet/update_list_indicator.svgz",
                "images/itemsList/topPanel/tablet/update_list_indicator_pressed.svgz");
        updateButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the panel itself so the delegate can tell which panel was tapped.
                if(delegate.get() != null)
                    delegate.get().updateListClicked(TopPanelViewTablet.this);
            }
        });

        filterButton = (TextView)findViewById(R.id.filters_button);
        filterButton.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        filterButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(delegate.get() != null)
                    delegate.get().filterButtonClicked();
            }
        });
        sortButton = (TextView)findViewById(R.id.sort_button);
        sortButton.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        sortButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(delegate.get() != null)
                    delegate.get().sortButtonClicked();
            }
        });
    }

    @Override
    public void setSortButtonsEnabled(boolean sortButtonsEnabled) {
        super.setSortButtonsEnabled(sortButtonsEnabled);
        // Uses GONE rather than INVISIBLE, so the hidden button also gives up its space in the
        // layout.
        if (sortButtonsEnabled) {
            sortButton.setVisibility(View.VISIBLE);
        } else {
            sortButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void setFilterButtonsEnabled(boolean filterButtonsEnabled) {
        super.setFilterButtonsEnabled(filterButtonsEnabled);
        if (filterButtonsEnabled) {
            filterButton.setVisibility(View.VISIBLE);
        } else {
            filterButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void setUpdateButtonEnabled(boolean updateButtonEnabled) {
        // Changes only whether the button reacts, not whether it is shown; visibility is set
        // separately below.
        updateButton.setEnabled(updateButtonEnabled);
    }

    @Override
    public void setUpdateButtonVisibility(int visibility) {
        updateButton.setVisibility(visibility);
    }

    @Override
    public void setListModeButtonEnabled(boolean visible) {
        // A false value removes the list-mode button from the layout instead of disabling it.
        if(visible)
            changeModeButton.setVisibility(VISIBLE);
        else
            changeModeButton.setVisibility(GONE);
    }

    @Override
    public void startAnimateUpdateButton() {
        super.startAnimateUpdateButton();
        // Stops any earlier animator first, so repeated starts never leave two spins fighting over
        // the rotation.
        stopAnimateUpdateButton();
        // Turns counterclockwise from 0 to -360 degrees, taking 3000 ms per turn and repeating
        // until cancelled.
        rotateAnimation = ObjectAnimator.ofFloat(updateButton, "rotation", 0, -360);
        rotateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setDuration(3000);
        rotateAnimation.start();
        // Blocks further update clicks while a refresh is shown as running.
        updateButton.setClickable(false);
    }

    @Override
    public void stopAnimateUpdateButton() {
        super.stopAnimateUpdateButton();
        if(rotateAnimation != null) {
            rotateAnimation.cancel();
            rotateAnimation = null;
        }
        // cancel() leaves the view at whatever angle it had reached, so the rotation is set back
        // to 0 by hand.
        updateButton.setRotation(0);
        updateButton.setClickable(true);
    }

    @Override
    public void setPaddingForSortingButton() {
        super.setPaddingForSortingButton();
        // Adds 15 dp of right padding, converted to pixels for the current screen density.
        sortButton.setPadding(0, 0, CoreUtils.dpToPx(15.0), 0);
    }

    @Override
    public void setBackButtonVisibility(int visibility) {
        // Sets the visibility directly without calling the superclass.
        backButton.setVisibility(visibility);
    }
}
