package com.brimeto.ui.fragments.items.currentItem.tablet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.data.item.ItemDetail;
import com.brimeto.core.data.item.StockAvailability;
import com.brimeto.ui.fragments.BaseFragment;
import com.brimeto.ui.fragments.items.currentItem.itemDetails.ItemDescriptionView;

import java.util.ArrayList;

/**
 * Second tab of the item page on the tablet with the detailed description of the product
 */
public class DescribeTabFragment extends BaseFragment {
    private static final String TAG = DescribeTabFragment.class.getSimpleName();

    private ItemDescriptionView descriptionView; //custom view which show detail description of the product. On the tablet this view show on the second fragment frame
    private ItemCard itemCardToShow; //model card  of the current product
    private ItemDetail itemDetail;   // detail data object for current item
    private ArrayList<StockAvailability> stockAvailabilities; //array objects with data about availability for Item

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.item_page_port_2, container, false);
    }

    /*for initialisation fragment you can use  this  set*/
    public void setDataForSecondPage(ItemCard item, ItemDetail itemDetail, ArrayList<StockAvailability> stockAvailabilities) {
        this.itemCardToShow = item;
        this.itemDetail = itemDetail;
        this.stockAvailabilities = stockAvailabilities;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //ItemDescriptionView for second page
        descriptionView = (ItemDescriptionView) getSelfLayout().findViewById(R.id.description_view);

        // Without both card and detail, the description view is left as inflated.
        if (itemCardToShow != null && itemDetail != null) {
            CoreUtils.logDebug(TAG, "descriptionView  position =" + 1);
            descriptionView.setText(itemCardToShow, itemDetail, stockAvailabilities);
        }
    }
}
