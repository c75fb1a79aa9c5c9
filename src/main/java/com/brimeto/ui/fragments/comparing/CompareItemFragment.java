/*
 * Builds the side-by-side comparison page for a set of articles, showing item cards in a header
 * and the compared characteristics in a sticky-header list. On view creation
 * requestDataForCompareElements starts two loads: comparison groups through CompareItemDataModel
 * and item cards through ItemDataModel. Each callback writes its part into the shared
 * compareDataForPage and calls sendDatatoAdapterForThisPage, which does nothing until both groups
 * and cards are present, then fills the adapter, adds the phone or tablet header once and passes
 * the cards to the parent CompareFragment. setComparablePair must run before the view is created,
 * because the request dereferences compareDataForPage at once. The all/differences switch updates
 * showAllCharacteristics, and filteredEmptyComparedBlock applies it to a copy of the groups.
 */
package com.brimeto.ui.fragments.comparing;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.primitives.Ints;
import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.data.bunnyObjects.CompareData;
import com.brimeto.core.data.bunnyObjects.CompareItemGroup;
import com.brimeto.core.data.bunnyObjects.CompareItemResult;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.dataModels.EmptyItemDataListener;
import com.brimeto.core.dataModels.ItemDataModel;
import com.brimeto.core.dataModels.SaleLocationManager;
import com.brimeto.core.dataModels.bunny.CompareItemDataModel;
import com.brimeto.core.database.DatabaseProvider;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.CustomProgressBar;
import com.brimeto.ui.customViews.SwitcherView;
import com.brimeto.ui.fragments.BaseFragment;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Listens for comparison results from the data model and serves as delegate for each card view in
 * the header, forwarding card actions to the fragment delegate.
 */
public class CompareItemFragment extends BaseFragment implements CompareItemDataModel.CompareItemListener, CompareItemView.CompareItemViewDelegate {

    private static final String TAG = CompareItemFragment.class.getSimpleName();
    /**
     * Static, so every instance of this fragment shares one delegate and setDelegate on any
     * instance replaces it for all. The weak reference lets the delegate be collected, so each
     * forwarding method checks get() for null before calling it.
     */
    private static WeakReference<CompareItemFragmentDelegate> delegateForCompareItemView = new WeakReference<CompareItemFragmentDelegate>(null);
    /**
     * Besides holding the header, a non-null value marks that the header was already added to the
     * list for the current view.
     */
    View headerView;
    SwitcherView compareSwitchButton;
    /**
     * True means all groups are listed; false means groups whose features are all marked "same"
     * are dropped. The adapter keeps its own copy of this flag, synced in onViewCreated and
     * userClickedOnSwitchButton.
     */
    private boolean showAllCharacteristics = true;
    // Девайсные вьюхи
    private CompareItemView leftCompareItemView, secondCompareItemView, thirdCompareItemView, fourthCompareItemView;
    private StickyListHeadersListView compareListView;
    /**
     * Created once and kept across view recreation, so onViewCreated reuses it when the view is
     * rebuilt.
     */
    private CompareItemAdapter compareItemAdapter;
    private CompareItemDataModel itemComparerDataModel = new CompareItemDataModel();
    private ItemDataModel itemDataModelForItems = new ItemDataModel();
    /**
     * Shared state for both loads: articles requested, groups from the comparison call, and the
     * loaded cards in comparingRecievingItems. It must be set through setComparablePair before the
     * view is created.
     */
    private CompareData compareDataForPage;
    /**
     * Created lazily and reused on later requests; it is dropped in onDestroyView.
     */
    private ItemDataModelListener multipleDataModelListener;
    private SwitcherView.Delegate switcherViewListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.compare_item_fragment, parent, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The application context is used instead of the activity, and the adapter outlives a
        // single view.
        if (compareItemAdapter == null) {
            compareItemAdapter = new CompareItemAdapter(AppContextHolder.context);
        }
        compareListView = (StickyListHeadersListView) getSelfLayout().findViewById(R.id.comparing_list_view);
        CoreUtils.disableOverScroll(compareListView);
        CustomProgressBar progressBar = (CustomProgressBar) getSelfLayout().findViewById(R.id.load_view_for_compare_item_fragment);
        // The progress bar stands in for the list until the adapter has rows, which serves as the
        // loading indicator.
        compareListView.setEmptyView(progressBar);
        // Pushes a value set earlier through setShowAllChars into the adapter before any data
        // arrives.
        compareItemAdapter.showAllCharacteristics = showAllCharacteristics;
        compareListView.setAreHeadersSticky(true);
        // Starts both loads; the list fills only after both callbacks have delivered.
        requestDataForCompareElements();


    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching listeners keeps late results from writing into a fragment whose views are
        // gone.
        itemComparerDataModel.setListener(null);
        itemDataModelForItems.setListener(null);
        if (multipleDataModelListener != null)
            multipleDataModelListener = null;
        // Clearing headerView makes the next sendDatatoAdapterForThisPage build and add a fresh
        // header to the new list view.
        headerView = null;
        compareSwitchButton = null;

    }

    // CompareItemView.CompareItemViewDelegate

    @Override
    public void clearItem(ItemCard itemCard) {
        // Each card action is forwarded only while a delegate is still reachable; otherwise it is
        // dropped.
        if (delegateForCompareItemView.get() != null) {
            delegateForCompareItemView.get().clearItem(itemCard);
        }
    }

    @Override
    public boolean isItemInBuyProcess(int itemId) {
        // Reports false when no delegate is set.
        return delegateForCompareItemView.get() != null && delegateForCompareItemView.get().isItemInBuyProcess(itemId);
    }

    @Override
    public void addToItemsInBuyProcessBuffer(int itemId) {
        if (delegateForCompareItemView.get() != null) {
            delegateForCompareItemView.get().addToItemsInBuyProcessBuffer(itemId);
        }
    }

    @Override
    public void removeFromItemsInBuyProcessBuffer(int itemId) {
        if (delegateForCompareItemView.get() != null) {
            delegateForCompareItemView.get().removeFromItemsInBuyProcessBuffer(itemId);
        }
    }

    @Override
    public void userClickedOnBuyButton(ItemCard itemCard, String dataForFacebookTag) {
        if (delegateForCompareItemView.get() != null) {
            delegateForCompareItemView.get().userClickedOnBuyButton(itemCard, dataForFacebookTag);
        }
    }

    /**
     * Replaces the static reference, affecting every instance of this fragment.
     */
    public void setDelegate(CompareItemFragmentDelegate delegateForItemView) {
        delegateForCompareItemView = new WeakReference<>(delegateForItemView);
    }

    public void setShowAllChars(boolean isShowAllCharacteristics) {

        // Only stores the flag; it reaches the adapter and the switch on the next onViewCreated or
        // userClickedOnSwitchButton.
        showAllCharacteristics = isShowAllCharacteristics;
    }

    /**
     * Если пользователь выбрал режим переключатет все / различия
     * то удаляем блоки где все хар-ки совпадают
     * Второй вариант - вывод всех хар-ик.
     */
    public CompareData filteredEmptyComparedBlock() {

        // Stays null when compareDataForPage is null, and both callers then leave the adapter
        // unchanged.
        CompareData filteredObject = null;
        if (compareDataForPage != null) {
            filteredObject = new CompareData();
            filteredObject.comparingRecievingItems = compareDataForPage.comparingRecievingItems;
            filteredObject.articleKeysForAdapter = compareDataForPage.articleKeysForAdapter;

            if (compareDataForPage.groups != null) {
                // ArrayList.clone copies the list but not its groups, so removing entries below
                // leaves compareDataForPage.groups whole and switching back to all characteristics
                // can show every group again.
                filteredObject.groups = (ArrayList<CompareItemGroup>) compareDataForPage.groups.clone();
            }

            // With all characteristics shown, the copy is returned with every group.
            if (!showAllCharacteristics) {


                if (!(filteredObject.groups == null || filteredObject.groups.isEmpty())) {
                    ArrayList<Integer> itemsForRemoval = new ArrayList<>();

                    for (int i = 0; i < filteredObject.groups.size(); i++) {
                        CompareItemGroup group = filteredObject.groups.get(i);

                        // Groups with null or empty features are never removed.
                        if (!(group.features == null || group.features.isEmpty())) {

                            int numberOfItemsFilter = 0;
                            for (int j = 0; j < group.features.size(); j++) {
                                if ("same".equals(group.features.get(j).mark))
                                    numberOfItemsFilter++;

                                // The count grows by at most one per feature, so it can equal the
                                // size only on the last feature and only if every mark is "same";
                                // each index is therefore added at most once, in ascending order.
                                if (numberOfItemsFilter != 0 && numberOfItemsFilter == group.features.size()) {
                                    itemsForRemoval.add(i);
                                }

                            }


                        }
                    }
                    // Indices are removed in ascending order, shifted by the number already
                    // removed. For indices [1, 3] in five groups: remove 1 with i = 0, then 3 - 1
                    // = 2, which is the group that was at 3.
                    if (!itemsForRemoval.isEmpty()) {
                        int i = 0;
                        for (Iterator<Integer> iter = itemsForRemoval.iterator(); iter.hasNext(); ) {

                            int filteredItem = iter.next();

                            if (i <= filteredItem) {
                                filteredObject.groups.remove(filteredItem - i);
                            }
                            iter.remove();

                            i++;
                        }
                    }

                }

            }
        }
        return filteredObject;
    }

    public void userClickedOnSwitchButton() {

        // Ignored until the cards have loaded, so a toggle before that only changes the flag.
        if (compareDataForPage != null && compareDataForPage.comparingRecievingItems != null && !compareDataForPage.comparingRecievingItems.isEmpty()) {

            // The switcher's own handler only updates the flag and notifies the delegate; this
            // method carries the change to the adapter and to the switch state.
            compareItemAdapter.showAllCharacteristics = showAllCharacteristics;
            if (compareSwitchButton != null) {
                compareSwitchButton.setState(showAllCharacteristics ? SwitcherView.State.LeftButtonSelected : SwitcherView.State.RightButtonSelected);
            }
            CompareData filteredObject = filteredEmptyComparedBlock();
            if (filteredObject != null) {
                compareItemAdapter.setDataForAdapter(filteredObject);
            }

        }
    }

    public void setComparablePair(CompareData combinedComparingItem) {

        // Stored as is without copying; later callbacks write groups and cards into this same
        // object.
        this.compareDataForPage = combinedComparingItem;
    }

    public void requestDataForCompareElements() {
        String saleLocationId = SaleLocationManager.getSaleLocationId();

        itemComparerDataModel.setListener(this);
        // Guava's Ints.toArray unboxes the article list, so articles must be non-null and hold no
        // null elements.
        int[] articles = Ints.toArray(compareDataForPage.articles);

        // Without a sale location the comparison is not requested, and the page then relies on
        // groups already present in compareDataForPage.
        if (saleLocationId != null) {
            itemComparerDataModel.compareItems(saleLocationId, articles);
        }
        if (multipleDataModelListener == null) {
            multipleDataModelListener = new ItemDataModelListener();
        }
        // Set on every request so a listener cleared in onDestroyView is attached again.
        itemDataModelForItems.setListener(multipleDataModelListener);

        ArrayList<String> stringArticles = convertIntegerArrayToStringArray(articles);
        CoreUtils.logDebug(TAG, "stringArticles Size is " + stringArticles.toString());
        // IfNeeded is passed through to the data model, which decides whether to fetch; the result
        // arrives in ItemDataModelListener.multipleItemFetched.
        itemDataModelForItems.loadMultipleItems(stringArticles, ItemDataModel.RequestType.IfNeeded);

    }

    private ArrayList<String> convertIntegerArrayToStringArray(int[] intArticles) {

        ArrayList<String> stringArrayForLoadingItems = new ArrayList<>();
        for (int i = 0; i < intArticles.length; i++) {
            stringArrayForLoadingItems.add(String.valueOf(intArticles[i]));
        }


        return stringArrayForLoadingItems;
    }

    /**
     * Builds the phone header with two card slots and the switch. Only counts of one and two cards
     * fill slots; any other count leaves both slots as the layout defines them. Requires
     * comparingRecievingItems to be non-null.
     */
    public View adjustCompareItemViewForPhone() {

        CoreUtils.logDebug(TAG, "adjustCompareItemViewForPhone");
        LayoutInflater inflater = (LayoutInflater) AppContextHolder.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A null parent is passed because the view becomes a list header that the list view
        // attaches itself.
        View headerViewForPhone = inflater.inflate(R.layout.compare_header_for_phone, null);
        leftCompareItemView = (CompareItemView) headerViewForPhone.findViewById(R.id.left_comparing_item_view);
        secondCompareItemView = (CompareItemView) headerViewForPhone.findViewById(R.id.right_comparing_item_view);

        if (switcherViewListener == null) {
            switcherViewListener = new SwitcherViewListener();
        }
        compareSwitchButton = (SwitcherView) headerViewForPhone.findViewById(R.id.compareSwitchButton);
        compareSwitchButton.setLeftButtonText("Все характеристики");
        compareSwitchButton.setRightButtonText("Только отличия");
        compareSwitchButton.setTextSize(13);
        compareSwitchButton.setVisibility(View.VISIBLE);
        compareSwitchButton.setState(showAllCharacteristics ? SwitcherView.State.LeftButtonSelected : SwitcherView.State.RightButtonSelected);
        compareSwitchButton.setDelegate(switcherViewListener);

        // With one card the second slot is INVISIBLE rather than GONE, so it keeps its space, and
        // the switch is hidden.
        if (compareDataForPage.comparingRecievingItems.size() == 1) {
            leftCompareItemView.setVisibility(View.VISIBLE);
            secondCompareItemView.setVisibility(View.INVISIBLE);
            compareSwitchButton.setVisibility(View.GONE);
            leftCompareItemView.setCardToShow(compareDataForPage.comparingRecievingItems.get(0));
            leftCompareItemView.setDelegate(CompareItemFragment.this);
            leftCompareItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Opens the item pager over the whole comparison list, starting at this card,
                    // under the "ComparisonList" list name.
                    NavigationActivity.getInstance().showItemsPagerAt(compareDataForPage.comparingRecievingItems, compareDataForPage.comparingRecievingItems.get(0), "Сравнение", "ComparisonList");
                }
            });


        }

        // With two cards each slot shows its card and opens the pager at its own index.
        if (compareDataForPage.comparingRecievingItems.size() == 2) {
            leftCompareItemView.setVisibility(View.VISIBLE);
            leftCompareItemView.setCardToShow(compareDataForPage.comparingRecievingItems.get(0));
            leftCompareItemView.setDelegate(CompareItemFragment.this);
            leftCompareItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    NavigationActivity.getInstance().showItemsPagerAt(compareDataForPage.comparingRecievingItems, compareDataForPage.comparingRecievingItems.get(0), "Сравнение", "ComparisonList");
                }
            });
            secondCompareItemView.setVisibility(View.VISIBLE);
            secondCompareItemView.setCardToShow(compareDataForPage.comparingRecievingItems.get(1));
            secondCompareItemView.setDelegate(CompareItemFragment.this);
            secondCompareItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    NavigationActivity.getInstance().showItemsPagerAt(compareDataForPage.comparingRecievingItems, compareDataForPage.comparingRecievingItems.get(1), "Сравнение", "ComparisonList");
                }
            });
        }

        return headerViewForPhone;
    }


    /**
     * Builds the tablet header with four card slots; counts from one to four are handled, and any
     * other count leaves the slots as the layout defines them.
     */
    public View adjustCompareItemViewForTablet() {

        LayoutInflater inflater = (LayoutInflater) AppContextHolder.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View headerViewForTablet = inflater.inflate(R.layout.compare_header_for_tablet, null);
        leftCompareItemView = (CompareItemView) headerViewForTablet.findViewById(R.id.left_comparing_item_view);
        secondCompareItemView = (CompareItemView) headerViewForTablet.findViewById(R.id.second_comparing_item_view);
        thirdCompareItemView = (CompareItemView) headerViewForTablet.findViewById(R.id.third_comparing_item_view);
        fourthCompareItemView = (CompareItemView) headerViewForTablet.findViewById(R.id.right_comparing_item_view);

        if (switcherViewListener == null) {
            switcherViewListener = new SwitcherViewListener();
        }
        compareSwitchButton = (SwitcherView) headerViewForTablet.findViewById(R.id.compareSwitchButton);
        // Normally reached only on tablets, so 15 is the size used here; 13 applies if called on a
        // phone.
        compareSwitchButton.setTextSize(CoreUtils.isTablet() ? 15 : 13);
        compareSwitchButton.setLeftButtonText("Все характеристики");
        compareSwitchButton.setRightButtonText("Только отличия");
        compareSwitchButton.setVisibility(View.VISIBLE);
        compareSwitchButton.setState(showAllCharacteristics ? SwitcherView.State.LeftButtonSelected : SwitcherView.State.RightButtonSelected);
        compareSwitchButton.setDelegate(switcherViewListener);

        // A single card goes into the second slot with the first and fourth hidden but keeping
        // their space; the third slot is not changed.
        if (compareDataForPage.comparingRecievingItems.size() == 1) {
            compareSwitchButton.setVisibility(View.GONE);
            leftCompareItemView.setVisibility(View.INVISIBLE);
            fourthCompareItemView.setVisibility(View.INVISIBLE);
            secondCompareItemView.setVisibility(View.VISIBLE);
            secondCompareItemView.setCardToShow(compareDataForPage.comparingRecievingItems.get(0));
            secondCompareItemView.setDelegate(CompareItemFragment.this);
            secondCompareItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    NavigationActivity.getInstance().showItemsPagerAt(compareDataForPage.comparingRecievingItems, compareDataForPage.comparingRecievingItems.get(0), "Сравнение", "ComparisonList");

                }
            });


        }


        // Two cards fill the first two slots; the last two are not changed.
        if (compareDataForPage.comparingRecievingItems.size() == 2) {
            leftCompareItemView.setVisibility(View.VISIBLE);
            leftCompareItemView.setCardToShow(compareDataForPage.comparingRecievingItems.get(0));
            leftCompareItemView.setDelegate(CompareItemFragment.this);
            leftCompareItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    NavigationActivity.getInstance().showItemsPagerAt(compareDataForPage.comparingRecievingItems, compareDataForPage.comparingRecievingItems.get(0), "Сравнение", "ComparisonList");

                }
            });
            secondCompareItemView.setVisibility(View.VISIBLE);
            secondCompareItemView.setCardToShow(compareDataForPage.comparingRecievingItems.get(1));
            secondCompareItemView.setDelegate(CompareItemFragment.this);
            secondCompareItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    NavigationActivity.getInstance().showItemsPagerAt(compareDataForPage.comparingRecievingItems, compareDataForPage.comparingRecievingItems.get(1), "Сравнение", "ComparisonList");

                }
            });
        }


        // Three cards fill slots one to three, each opening the pager at its own index.
        if (compareDataForPage.comparingRecievingItems.size() == 3) {
            leftCompareItemView.setVisibility(View.VISIBLE);
            leftCompareItemView.setCardToShow(compareDataForPage.comparingRecievingItems.get(0));
            leftCompareItemView.setDelegate(CompareItemFragment.this);
            leftCompareItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    NavigationActivity.getInstance().showItemsPagerAt(compareDataForPage.comparingRecievingItems, compareDataForPage.comparingRecievingItems.get(0), "Сравнение", "ComparisonList");

                }
            });
            secondCompareItemView.setVisibility(View.VISIBLE);
            secondCompareItemView.setCardToShow(compareDataForPage.comparingRecievingItems.get(1));
            secondCompareItemView.setDelegate(CompareItemFragment.this);
            secondCompareItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    NavigationActivity.getInstance().showItemsPagerAt(compareDataForPage.comparingRecievingItems, compareDataForPage.comparingRecievingItems.get(1), "Сравнение", "ComparisonList");

                }
            });
            thirdCompareItemView.setVisibility(View.VISIBLE);
            thirdCompareItemView.setCardToShow(compareDataForPage.comparingRecievingItems.get(2));
            thirdCompareItemView.setDelegate(CompareItemFragment.this);
            thirdCompareItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    NavigationActivity.getInstance().showItemsPagerAt(compareDataForPage.comparingRecievingItems, compareDataForPage.comparingRecievingItems.get(2), "Сравнение", "ComparisonList");

                }
            });
        }


        // Four cards fill every slot in list order.
        if (compareDataForPage.comparingRecievingItems.size() == 4) {
            leftCompareItemView.setVisibility(View.VISIBLE);
            leftCompareItemView.setCardToShow(compareDataForPage.comparingRecievingItems.get(0));
            leftCompareItemView.setDelegate(CompareItemFragment.this);
            leftCompareItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    NavigationActivity.getInstance().showItemsPagerAt(compareDataForPage.comparingRecievingItems, compareDataForPage.comparingRecievingItems.get(0), "Сравнение", "ComparisonList");

                }
            });
            secondCompareItemView.setVisibility(View.VISIBLE);
            secondCompareItemView.setCardToShow(compareDataForPage.comparingRecievingItems.get(1));
            secondCompareItemView.setDelegate(CompareItemFragment.this);
            secondCompareItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    NavigationActivity.getInstance().showItemsPagerAt(compareDataForPage.comparingRecievingItems, compareDataForPage.comparingRecievingItems.get(1), "Сравнение", "ComparisonList");

                }
            });
            thirdCompareItemView.setVisibility(View.VISIBLE);
            thirdCompareItemView.setCardToShow(compareDataForPage.comparingRecievingItems.get(2));
            thirdCompareItemView.setDelegate(CompareItemFragment.this);
            thirdCompareItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    NavigationActivity.getInstance().showItemsPagerAt(compareDataForPage.comparingRecievingItems, compareDataForPage.comparingRecievingItems.get(2), "Сравнение", "ComparisonList");

                }
            });
            fourthCompareItemView.setVisibility(View.VISIBLE);
            fourthCompareItemView.setCardToShow(compareDataForPage.comparingRecievingItems.get(3));
            fourthCompareItemView.setDelegate(CompareItemFragment.this);
            fourthCompareItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    NavigationActivity.getInstance().showItemsPagerAt(compareDataForPage.comparingRecievingItems, compareDataForPage.comparingRecievingItems.get(3), "Сравнение", "ComparisonList");

                }
            });

        }

        return headerViewForTablet;
    }


    /**
     * Called from both load callbacks, and only the call made once groups and cards are both
     * present gets past the check, so the order in which the loads finish does not matter.
     */
    private void sendDatatoAdapterForThisPage() {

        // An error callback sets groups to null, which stops the page here.
        if (compareDataForPage != null && compareDataForPage.groups != null && compareDataForPage.comparingRecievingItems != null) {

            CoreUtils.logDebug(TAG, "sendDatatoAdapterForThisPage");

            if (!compareDataForPage.comparingRecievingItems.isEmpty()) {

                // An empty card list skips filling the adapter but still reaches the header and
                // analytics steps.
                CompareData filteredObject = filteredEmptyComparedBlock();
                if (filteredObject != null) {
                    compareItemAdapter.setDataForAdapter(filteredObject);
                }
            }
            try {

                // headerView stays set while the view exists, so the header is added to each list
                // only once.
                if (headerView == null) {
                    // The layout choice depends on device type only, not on how many cards there
                    // are.
                    if (!CoreUtils.isTablet()) {
                        headerView = adjustCompareItemViewForPhone();
                    } else {

                        headerView = adjustCompareItemViewForTablet();
                    }
                    // The header is added before setAdapter in the same pass.
                    compareListView.addHeaderView(headerView);
                }
                // Any exception from building the header or setting the adapter is swallowed, so
                // the analytics step below still runs.
                compareListView.setAdapter(compareItemAdapter);
            } catch (Exception e) {
            }

            // Runs on each pass that gets past the check, so a repeated callback sends the cards
            // again.
            sendDataToBufferForGoogleTag();

        }
    }

    @Override
    public void itemCompared(CompareItemResult compareResults) {

        // Assumes compareDataForPage is set; the groups then wait here until the cards have also
        // arrived.
        compareDataForPage.groups = compareResults.groups;
        sendDatatoAdapterForThisPage();
    }

    @Override
    public void itemComparedWithError(ErrorDescriptor errorDescriptor) {

        // Null groups keep sendDatatoAdapterForThisPage from filling the list after a failed
        // comparison.
        compareDataForPage.groups = null;
        CoreUtils.showSnackbar("Ошибка сравнения товаров");
    }

    private void sendDataToBufferForGoogleTag() {
        prepareItemCardForGoogleTag(compareDataForPage.comparingRecievingItems);
        // The cast requires this fragment to be a child of a CompareFragment; hosted elsewhere, it
        // fails here.
        CompareFragment compareFragment = (CompareFragment) getParentFragment();
        if (compareDataForPage.comparingRecievingItems != null && !compareDataForPage.comparingRecievingItems.isEmpty())
            compareFragment.addItemsToSendingBuffer(compareDataForPage.comparingRecievingItems);

    }

    private void prepareItemCardForGoogleTag(ArrayList<ItemCard> itemCards) {
        // The database provider returns cards with category and portal details; each gets its
        // index as position and the comparison list name.
        ArrayList<ItemCard> preparedItemCards = DatabaseProvider.getProvider().getItemCategoryAndPortalInfo(itemCards);
        for (int i = 0; i < preparedItemCards.size(); i++) {
            ItemCard itemCard = preparedItemCards.get(i);
            itemCard.position = i;
            itemCard.listName = "ComparisonList";
        }
    }

    /**
     * Implemented by the host to handle card actions and the switch choice; every call from this
     * fragment goes through the weak static reference.
     */
    public interface CompareItemFragmentDelegate {

        public void clearItem(ItemCard itemCard);

        public boolean isItemInBuyProcess(int itemId);

        public void addToItemsInBuyProcessBuffer(int itemId);

        public void removeFromItemsInBuyProcessBuffer(int itemId);

        public void userClickedOnBuyButton(ItemCard itemCard, String dataForGoogleTag);

        public void compareTypeClicked(boolean isAllCharacteristics);
    }

    /**
     * Left selects all characteristics and right selects differences only; neither refreshes the
     * list itself.
     */
    private class SwitcherViewListener implements SwitcherView.Delegate {

        @Override
        public void leftButtonSelected() {
            showAllCharacteristics = true;
            if (delegateForCompareItemView.get() != null) {
                delegateForCompareItemView.get().compareTypeClicked(true);
            }
        }

        /**
         * The switch is used with two options, so the center choice changes nothing.
         */
        @Override
        public void centerButtonSelected() {

        }

        @Override
        public void rightButtonSelected() {
            showAllCharacteristics = false;
            if (delegateForCompareItemView.get() != null) {
                delegateForCompareItemView.get().compareTypeClicked(false);
            }
        }
    }

    /**
     * Only the bulk-load callback is overridden; the other item callbacks keep the empty defaults
     * of the base class.
     */
    private class ItemDataModelListener extends EmptyItemDataListener {

        @Override
        public void multipleItemFetched(ArrayList<ItemCard> itemCards) {

            // A null or empty result is treated as a failed comparison and leaves
            // comparingRecievingItems unchanged.
            if (itemDataModelForItems == null || itemCards == null || itemCards.isEmpty()) {
                CoreUtils.showSnackbar("Ошибка сравнения товаров");
                return;
            }

            // Only the first card is checked; if it does not match the first requested article the
            // whole list is reversed. For articles [101, 202] and cards [202, 101], the result is
            // [101, 202], so slot order follows request order.
            if (compareDataForPage.articles.get(0).intValue() != itemCards.get(0).article) {
                Collections.reverse(itemCards);
            }
            // The cards are stored in the shared object, and the page is completed if the groups
            // have already arrived.
            compareDataForPage.comparingRecievingItems = itemCards;
            sendDatatoAdapterForThisPage();
        }
    }
}
