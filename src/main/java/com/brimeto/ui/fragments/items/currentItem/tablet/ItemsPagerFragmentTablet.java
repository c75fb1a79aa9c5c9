package com.brimeto.ui.fragments.items.currentItem.tablet;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.data.item.ItemInfo;
import com.brimeto.core.data.item.ItemPrice;
import com.brimeto.ui.customViews.CustomViewPager;
import com.brimeto.ui.fragments.NavigationFragment;
import com.brimeto.ui.fragments.items.currentItem.ItemsAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment with ViewPager for paging between items on the tablet.
 */
public class ItemsPagerFragmentTablet extends NavigationFragment {

    private static final String TAG = ItemsPagerFragmentTablet.class.getSimpleName();
    public ItemsAdapter itemGalleryAdapter; //pager adapter for pager gallery items
    /*delegate property of the ItemsPagerFragmentTablet class. Points to an object
    * that must implement ItemsPagerFragmentTabletDelegate to work correctly, and contained in weak-reference object
    * */
    private WeakReference<ItemsPagerFragmentTabletDelegate> delegate = new WeakReference<>(null);

    private CustomViewPager itemsPager;
    private int initialIndex;       //position for viewPager for scroll page to then after it will be first open
    private int articleId;
    private String productName;
    private int indexOfSelectedPage = -1;   //index of selected page in viewPager
    private float productPrice = 0;
    private String screenName; // screen name for tracking
    private String contextOfOpening; // context of opening for tracking
    private ArrayList<ItemCard> cardsToShow; //array ItemCards for all items which will show on the pager
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.items_pager_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //check arrayItems
        ArrayList<ItemCard> cardList;
        // With no card list, a single placeholder card is built from setMinimalItemData. Its info
        // stays null when no name was given, and its price stays null when the price is 0.
        if (cardsToShow != null) {
            cardList = cardsToShow;
        } else {
            ItemCard card = new ItemCard();
            card.article = articleId;
            if (productName != null) {
                card.info = new ItemInfo();
                card.info.title = productName;
            }
            if (productPrice != 0) {
                card.price = new ItemPrice();
                card.price.price = productPrice;
            }
            cardList = new ArrayList<>(1);
            cardList.add(card);
        }

        // Clamps the start page to the last card, e.g. index 5 with 3 cards becomes 2. A negative
        // index is not clamped.
        if (initialIndex >= cardList.size()) {
            initialIndex = cardList.size() - 1;
        }

        itemGalleryAdapter = new ItemsAdapter(getChildFragmentManager());
        itemGalleryAdapter.setCardsToShow(cardList);
        itemsPager = (CustomViewPager) getSelfLayout().findViewById(R.id.items_pager);
        // Keeps one page on each side alive, so the loops below look only at the current page and
        // its neighbours.
        itemsPager.setOffscreenPageLimit(1);
        itemsPager.setAdapter(itemGalleryAdapter);
        itemsPager.setCurrentItem(initialIndex, false);
        // The listener works on the list captured here, so setItemsToShow after view creation does
        // not affect it.
        final ArrayList<ItemCard> resultCards = cardList; //final reference for the listener

        itemsPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                //when we centered we should call delegate method
                if (delegate.get() != null) {
                    delegate.get().centerItemChanged(position);
                }
                if (resultCards != null && resultCards.get(position) != null) {

                    //1. send impression event for the previously selected page, if it was not sent yet
                    List<Fragment> resultFragments = getChildFragmentManager().getFragments();
                    if (resultFragments != null && !resultFragments.isEmpty()) {
                        for (Fragment fragment : resultFragments) {
                            if (fragment instanceof ItemFragmentTablet) {
                                //if impression for this product was sended do not sendimpession
                                // we should be sure that position of this fragment = indexOfSelectedPage
                                if (((ItemFragmentTablet) fragment).getPosition() == getCurrentPosition() && !((ItemFragmentTablet) fragment).impressionsWasSended) {
                                    ((ItemFragmentTablet) fragment).sendOWOXEventInGoogleTag();
                                }
                            }
                        }
                    }

                    // Clamped to the last index of the list.
                    indexOfSelectedPage = position >= resultCards.size() ? resultCards.size() - 1 : position;
                    //2. open the newly selected page (+ event open screen in googletag)
                    List<Fragment> fragments = getChildFragmentManager().getFragments();
                    if (fragments != null && !fragments.isEmpty()) {
                        for (Fragment fragment : fragments) {
                            if (fragment instanceof ItemFragmentTablet) {
                                //we should check (fragment.dataWasDownloaded) that fragment loaded correctly and contain data.
                                //cause sometimes may be so that view was create, but data not.
                                if (((ItemFragmentTablet) fragment).dataWasDownloaded) {

                                    if (((ItemFragmentTablet) fragment).getPosition() == indexOfSelectedPage) {
                                        //save product in viewed
                                        ((ItemFragmentTablet) fragment).saveItemAsViewed();
                                        //Event open screen in googletag
                                        ((ItemFragmentTablet) fragment).sendOpenScreenEventInGoogleTag();
                                        ((ItemFragmentTablet) fragment).requestDataForCarousels();
                                    }
                                }
                            }
                        }
                    }
                }

                System.gc();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Applies the paging lock for the starting orientation. onOrientationChange keeps it up to
        // date afterwards.
        updateForNewOrientation(AppContextHolder.context.getResources().getConfiguration().orientation);

        //if delegate is exist we should inform him that center item changed
        if (delegate.get() != null) {
            // The listener was added after setCurrentItem, so the starting page is never reported
            // through onPageSelected. This call reports it instead.
            delegate.get().centerItemChanged(initialIndex);
        }
    }

    @Override
    protected void onOrientationChange(Configuration newConfig) {
        super.onOrientationChange(newConfig);
        updateForNewOrientation(newConfig.orientation);
    }

    @Override
    protected NavigationBarMode setNavigationBarMode() {
        return null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    public void setDelegate(ItemsPagerFragmentTabletDelegate delegate) {
        this.delegate = new WeakReference<>(delegate);
    }

    /**
     * Call this before the view is created. When items is non-null, it takes precedence over
     * setMinimalItemData.
     */
    public void setItemsToShow(final ArrayList<ItemCard> items, int initialIndex, String screenName, String contextName) {
        this.cardsToShow = items;
        this.initialIndex = initialIndex;
        this.screenName = screenName;
        this.contextOfOpening = contextName;
    }

    /**
     * Used only when no card list was set; it yields a one-page pager.
     */
    public void setMinimalItemData(int articleId, String productName, float price, String screenName, String contextName) {
        this.articleId = articleId;
        this.productName = productName;
        this.productPrice = price;
        this.screenName = screenName;
        this.contextOfOpening = contextName;
    }

    /**
     * Until a page has been selected, indexOfSelectedPage is -1, so the starting index is
     * returned.
     */
    public int getCurrentPosition() {
        return indexOfSelectedPage > -1 ? indexOfSelectedPage : initialIndex;
    }

    public String getScreenName() {
        return screenName;
    }

    public String getContextOfOpening() {
        return contextOfOpening;
    }

    /*
    * Paging between items is enabled only in portrait orientation
    **/

    private void updateForNewOrientation(int orientation) {
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            //      paging on items for switch between should be enabled
            itemsPager.setSwipeEnabled(true);
        } else {
            //      In landscape paging on items for switch between should be blocked
            itemsPager.setSwipeEnabled(false);
        }
    }

    /*
    * Interface for the delegate and its calls
    *
    */
    public interface ItemsPagerFragmentTabletDelegate {
        //Called with the index of the newly centered item.
        void centerItemChanged(int selectedItemPosition);
    }
}
