/*
 * Phone variant of the item-list top panel. It inflates its own layout into this view, fills the
 * inherited categoryName and paint fields, and wires a list-mode button and a filter button to the
 * inherited delegate. Each constructor calls init after the superclass constructor, so both
 * buttons exist before any setter below runs. The setters call the superclass first, then show,
 * hide or re-skin the phone buttons. setListMode picks the icon pair that matches the current
 * mode.
 */
package com.brimeto.ui.fragments.items.itemsList.phone;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimeto.R;
import com.brimeto.core.FontManager;
import com.brimeto.ui.customViews.SVGButton;
import com.brimeto.ui.fragments.items.itemsList.TopPanelView;
import com.brimeto.ui.fragments.items.itemsList.UpdatedItemsListAdapter;

public class TopPanelViewPhone extends TopPanelView {

    private static final String TAG = TopPanelViewPhone.class.getSimpleName();

    private SVGButton changeModeButton;
    private ImageView filterButton;

    public TopPanelViewPhone(Context context) {
        super(context);
        init();
    }

    public TopPanelViewPhone(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TopPanelViewPhone(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Overrides the superclass init. The inflation attaches the layout to this view (attachToRoot
     * is true), so findViewById below resolves the inflated children directly.
     */
    @Override
    protected void init() {
        String infService = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(infService);

        li.inflate(R.layout.items_list_top_panel_view_phone, this, true);

        categoryName = (TextView) findViewById(R.id.category_name);
        categoryName.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        // A clickable view consumes the touches it receives, so taps on the panel do not fall
        // through to views beneath it.
        setClickable(true);
        setBackgroundColor(Color.WHITE);

        // paint is an inherited field; only its colour is set here.
        paint = new Paint();
        paint.setColor(getResources().getColor(R.color.lines_gray_color));

        changeModeButton = (SVGButton) findViewById(R.id.list_type_button);
        // Starts with the small-cells icon pair, the same pair that setListMode uses for LIST.
        changeModeButton.setImageUrls(
                "images/itemsList/topPanel/phone/small_cells_mode_button.svgz",
                "images/itemsList/topPanel/phone/small_cells_mode_button_pressed.svgz");

        changeModeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // When delegate.get() returns null, the tap does nothing; the same rule holds for
                // the filter button below.
                if (delegate.get() != null) {
                    delegate.get().listTypeButtonClicked();
                }
            }
        });

        filterButton = (ImageView) findViewById(R.id.filters_button);

        filterButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                if (delegate.get() != null) {
                    delegate.get().filterButtonClicked();
                }
            }
        });
    }

    @Override
    public void setFilterButtonsEnabled(boolean enabled) {
        super.setFilterButtonsEnabled(enabled);

        // false uses GONE rather than INVISIBLE, so the hidden button takes no space in the
        // layout; true shows it again.
        if (enabled == false) {
            filterButton.setVisibility(GONE);
        } else {
            filterButton.setVisibility(VISIBLE);
        }
    }

    @Override
    public void setListModeButtonEnabled(boolean enabled) {
        super.setListModeButtonEnabled(enabled);

        // Same pattern as the filter button: GONE frees the space, VISIBLE restores it.
        if (enabled == false) {
            changeModeButton.setVisibility(GONE);
        } else {
            changeModeButton.setVisibility(VISIBLE);
        }
    }

    @Override
    public void setListMode(UpdatedItemsListAdapter.Mode listMode) {
        super.setListMode(listMode);
        if (listMode != null) {
            switch (listMode) {
            case LIST:
                changeModeButton.setImageUrls(
                        "images/itemsList/topPanel/phone/small_cells_mode_button.svgz",
                        "images/itemsList/topPanel/phone/small_cells_mode_button_pressed.svgz");
                break;
            case LIST_DETAILED:
                changeModeButton.setImageUrls(
                        "images/itemsList/topPanel/phone/big_cells_mode_button.svgz",
                        "images/itemsList/topPanel/phone/big_cells_mode_button_pressed.svgz");
                break;
            case GRID:
            case GRID_DETAILED:
                changeModeButton.setImageUrls(
                        "images/itemsList/topPanel/phone/grid_cells_mode_button.png.svgz",
                        "images/itemsList/topPanel/phone/grid_cells_mode_button_pressed.svgz");
                break;
            default:
                break;
            }
        }
    }
}
