/*
 * Shows a swipeable pager of item cards, one child page per card, and drives per-page work as the
 * user swipes. The host first supplies either a card list with a start index through
 * setItemsToShow, or just an article, title and price through setMinimalItemData, from which a
 * one-card list is built. onCreateView removes leftover child pages and attaches a fresh
 * ItemsAdapter. onViewCreated hands the adapter the cards, jumps to the start page and registers a
 * page listener. On each page change that listener sends a pending impression event for the page
 * being left. It then tells the new page to record itself as viewed, send its screen event,
 * request carousel data and call adjustCenterItem.
 */
package com.brimeto.ui.fragments.items.currentItem.phone;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brimeto.R;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.data.item.ItemInfo;
import com.brimeto.core.data.item.ItemPrice;
import com.brimeto.ui.fragments.BaseFragment;
import com.brimeto.ui.fragments.items.currentItem.ItemsAdapter;

import java.util.ArrayList;
import java.util.List;

public class ItemsPagerFragmentPhone extends BaseFragment {

    private static final String TAG = ItemsPagerFragmentPhone.class.getSimpleName();

    public ItemsAdapter itemGalleryAdapter;
    private ViewPager itemsPager;

    private ArrayList<ItemCard> cardsToShow;
    private int initialIndex;
    private String screenName;
    private String contextOfOpening;

    /**
     * Index of the page the listener treats as current. It stays -1 until onViewCreated sets it,
     * and getCurrentPosition uses that to fall back to initialIndex.
     */
    private int indexOfSelectedPage = -1;

    private int articleId;
    private String productName = null;
    private float productPrice = 0F;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.items_pager_fragment, container, false);
        //  Обрабатываем вложенные ItemFragmentPhone, которые ещё держит дочерний менеджер фрагментов.
        List<Fragment> childrenItemsList = getChildFragmentManager().getFragments();
        if (childrenItemsList != null) {
            // All removals go into one transaction. commitAllowingStateLoss lets it go through
            // even if the state has already been saved.
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            for (Fragment fragment : childrenItemsList) {
                if (fragment instanceof ItemFragmentPhone) {
                    ft.remove(fragment);
                }
            }
            ft.commitAllowingStateLoss();
        }
        // The adapter is rebuilt for every new view and bound to the child manager, so page
        // fragments follow this fragment's lifecycle.
        itemGalleryAdapter = new ItemsAdapter(getChildFragmentManager());
        itemsPager = (ViewPager) view.findViewById(R.id.items_pager);
        itemsPager.setAdapter(itemGalleryAdapter);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // No list came through setItemsToShow, so a one-card list is built from
        // setMinimalItemData's values. Info and price objects are created only when a title or a
        // non-zero price was given.
        if (cardsToShow == null) {
            cardsToShow = new ArrayList<>(1);
            ItemCard card = new ItemCard();
            card.article = articleId;

            if (productName != null) {
                card.info = new ItemInfo();
                card.info.title = productName;
                card.info.brandTitle = "";
            }
            if (productPrice != 0F) {
                card.price = new ItemPrice();
                card.price.price = productPrice;
            }

            cardsToShow.add(card);
        }

        // Keeps the start index inside the list: with three cards and initialIndex 5, the pager
        // opens on index 2.
        if (initialIndex >= cardsToShow.size()) {
            initialIndex = cardsToShow.size() - 1;
        }

        itemGalleryAdapter.setCardsToShow(cardsToShow);
        itemsPager.setCurrentItem(initialIndex, false);

        // The listener is added after setCurrentItem, so the jump to the start page is not
        // reported to it. That is why indexOfSelectedPage is set by hand at the end of this
        // method.
        itemsPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (cardsToShow  != null && cardsToShow.get(position) != null) {
                    List<Fragment> fragments = getChildFragmentManager().getFragments();
                    if (fragments != null && !fragments.isEmpty()) {
                        // indexOfSelectedPage still holds the page being left here, so this loop
                        // sends that page's impression event if it has not been sent yet.
                        for (final Fragment fragment : fragments) {
                            if (fragment instanceof ItemFragmentPhone) {
                                if (((ItemFragmentPhone) fragment).getPosition() == indexOfSelectedPage) {
                                    if (!((ItemFragmentPhone) fragment).impressionsWasSended) {
                                        ((ItemFragmentPhone) fragment).sendOWOXEventInGoogleTag();
                                    }
                                }
                            }
                        }
                    }

                    // Clamped to the last card, so position 3 with three cards becomes 2.
                    indexOfSelectedPage = position >= cardsToShow.size() ? cardsToShow.size() - 1 : position;

                    //  Вызываем методы у фрагмента выбранной страницы.
                    if (fragments != null && !fragments.isEmpty()) {

                        int curSize = fragments.size();

                        for (int i = 0; i < curSize; i++) {
                            final Fragment fragment = fragments.get(i);
                            if (fragment instanceof ItemFragmentPhone) {
                                if (((ItemFragmentPhone) fragment).getPosition() == indexOfSelectedPage) {
                                    ((ItemFragmentPhone) fragment).saveItemAsViewed();
                                    ((ItemFragmentPhone) fragment).sendOpenScreenEventInGoogleTag();
                                    ((ItemFragmentPhone) fragment).requestDataForCarousels();

                                    ((ItemFragmentPhone) fragment).adjustCenterItem();

                                }
                            }
                        }
                    }
                }
                //  Для мусоросборщика.
                System.gc();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        indexOfSelectedPage = initialIndex;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Clears the adapter and drops the page listener so neither keeps references into the
        // destroyed view. A new adapter and listener are created with the next view.
        itemGalleryAdapter.clear();
        itemsPager.clearOnPageChangeListeners();

        //  Для мусоросборщика.
        System.gc();
    }

    /**
     * Takes effect only if called before onViewCreated. The list is kept by reference.
     */
    public void setItemsToShow(ArrayList<ItemCard> cardsToShow, int initialIndex, String screenName, String contextOfOpening) {
        this.cardsToShow = cardsToShow;
        this.initialIndex = initialIndex;
        this.screenName = screenName;
        this.contextOfOpening = contextOfOpening;
    }

    /**
     * Used when only minimal data is known. cardsToShow must stay unset so that onViewCreated
     * builds the single card, and a price of 0 counts as no price.
     */
    public void setMinimalItemData(int articleId, String title, float price, String screenName, String contextOfOpening) {
        this.articleId = articleId;
        this.productName = title;
        this.productPrice = price;
        this.screenName = screenName;
        this.contextOfOpening = contextOfOpening;
    }

    /**
     * Before onViewCreated has run, this returns the requested start index.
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
}
