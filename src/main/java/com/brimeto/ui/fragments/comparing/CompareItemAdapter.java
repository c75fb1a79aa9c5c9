/*
 * Builds the rows of a sticky-header list that compares items side by side. Row 0 holds the
 * prices, and each later row holds one feature group from the CompareData, each row with its own
 * section header. Phones get two columns (left and right). Tablets get four (left, second, third,
 * right), and the columns shown depend on the item count and, for two items, on the screen
 * orientation. The caller supplies data through setDataForAdapter and a delegate through
 * setDelegate. Buy-process queries from CompareItemView, and the cart reconciliation in
 * checkItems, are passed on to that delegate, which is held weakly in a static field shared by
 * every instance.
 */
package com.brimeto.ui.fragments.comparing;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.brimeto.R;
import com.brimeto.AppContextHolder;
import com.brimeto.core.data.bunnyObjects.CompareData;
import com.brimeto.core.data.bunnyObjects.CompareItemGroup;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.CoreUtils;
import com.brimeto.BasketUtils;
import com.brimeto.ui.customViews.BenefitsView;
import com.brimeto.ui.customViews.PriceView;
import com.brimeto.ui.customViews.CatalogSectionView;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Acts as the CompareItemViewDelegate for item views, so their actions reach this adapter and are
 * passed on to the outer delegate. The row count comes only from dataComparingForThisAdapter, not
 * from ArrayAdapter's own list.
 */
public class CompareItemAdapter extends ArrayAdapter implements CompareItemView.CompareItemViewDelegate, StickyListHeadersAdapter {

    /**
     * The view type values double as indices into the ListView recycle bin, so they must stay in
     * the range 0 to getViewTypeCount() - 1.
     */
    private static final int PRICE_ITEM = 0;
    private static final int COMPARE_ITEM = 1;
    /**
     * The field is static, so calling setDelegate on any instance replaces the delegate for all of
     * them. Being weak, it does not keep the delegate alive. Every forwarding method checks get()
     * for null, so once the referent is collected those calls do nothing, and isItemInBuyProcess
     * returns false.
     */
    static private WeakReference<CompareItemAdapterDelegate> delegate = new WeakReference<>(null);
    /**
     * getCount reads groups, and getView reads both groups and comparingRecievingItems. Assigning
     * this public field directly skips the notifyDataSetChanged call that setDataForAdapter makes,
     * so the list is not redrawn.
     */
    public CompareData dataComparingForThisAdapter;
    /**
     * When false, each column lists only the features whose mark equals "different". The list
     * shows the change only after the next redraw.
     */
    public boolean showAllCharacteristics = true;

    public CompareItemAdapter(Context context) {
        // The layout resource is 0 because getView inflates its own layouts for both row types.
        super(context, 0);
    }

    @Override
    public int getViewTypeCount() {
        // One type for the single price row and one for all feature-group rows.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the first row is the price row. Every other position maps to groups index position
        // - 1.
        switch (position) {
            case 0:
                return PRICE_ITEM;
            default:
                return COMPARE_ITEM;
        }
    }

    @Override
    public int getCount() {
        // Adds one row for the price row ahead of the groups; for example, 3 groups give 4 rows. A
        // null CompareData or null groups gives 0 rows, so getView is never asked for a row before
        // data is set.
        return (dataComparingForThisAdapter != null && dataComparingForThisAdapter.groups != null) ?
                dataComparingForThisAdapter.groups.size() + 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        // Assigned either from a new holder when a row is inflated or from the tag of a recycled
        // view. Each case stores it back on the view at its end.
        final ViewHolder viewHolder;

        switch (getItemViewType(position)) {
            case PRICE_ITEM:
                // Inflates through the application context held in AppContextHolder with no
                // parent, so the layout params of the layout root are not applied.
                if (convertView == null) {
                    convertView = ((LayoutInflater) AppContextHolder.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.compare_price_adapter_item, null);
                    viewHolder = new ViewHolder();
                    viewHolder.priceViewLeftItem = (PriceView) convertView.findViewById(R.id.priceview_for_left_item);
                    viewHolder.priceViewRightItem = (PriceView) convertView.findViewById(R.id.priceview_for_right_item);
                    viewHolder.imageLabelForLeftItem = (ImageView) convertView.findViewById(R.id.compare_adapter_price_show_in_shop_label_left_item);
                    viewHolder.imageLabelForRightItem = (ImageView) convertView.findViewById(R.id.compare_adapter_price_show_in_shop_label_right_item);
                    // The second and third price views and labels exist only in the tablet layout,
                    // so they are looked up only here. On a phone those holder fields stay null,
                    // and the phone paths below never touch them. Price text is 35dp tall on
                    // tablets and 30dp on phones.
                    if (CoreUtils.isTablet()) {
                        viewHolder.priceViewLeftItem.setTextHeight(CoreUtils.dpToPx(35.0));
                        viewHolder.priceViewRightItem.setTextHeight(CoreUtils.dpToPx(35.0));
                        viewHolder.priceViewSecondItem = (PriceView) convertView.findViewById(R.id.priceview_for_second_item);
                        viewHolder.priceViewSecondItem.setTextHeight(CoreUtils.dpToPx(35.0));
                        viewHolder.imageLabelSecondItem = (ImageView) convertView.findViewById(R.id.compare_adapter_price_show_in_shop_label_second_item);
                        viewHolder.priceViewThirdItem = (PriceView) convertView.findViewById(R.id.priceview_for_third_item);
                        viewHolder.priceViewThirdItem.setTextHeight(CoreUtils.dpToPx(35.0));
                        viewHolder.imageLabelThirdItem = (ImageView) convertView.findViewById(R.id.compare_adapter_price_show_in_shop_label_third_item);
                    } else {
                        viewHolder.priceViewLeftItem.setTextHeight(CoreUtils.dpToPx(30.0));
                        viewHolder.priceViewRightItem.setTextHeight(CoreUtils.dpToPx(30.0));
                    }

                } else {
                    // A recycled view of the same type already carries the holder stored by setTag
                    // at the end of this case.
                    viewHolder = (ViewHolder) convertView.getTag();
                }
                // First tablet pass: item index 0, 1, 2, 3 maps to the left, second, third and
                // right columns. A column is made INVISIBLE when its price truncated to int is 0
                // or its item is out of stock. adjustPriceForTablet then sets visibility again for
                // the same views.
                if (CoreUtils.isTablet()) {
                    // The cast truncates, so a price of 0.4 becomes 0 and hides the column just as
                    // a price of exactly 0 does.
                    if ((int) dataComparingForThisAdapter.comparingRecievingItems.get(0).price.price == 0 || dataComparingForThisAdapter.comparingRecievingItems.get(0).isItemNotInStock()) {
                        viewHolder.priceViewLeftItem.setVisibility(View.INVISIBLE);
                    }
                    if (dataComparingForThisAdapter.comparingRecievingItems.size() > 1) {
                        if ((int) dataComparingForThisAdapter.comparingRecievingItems.get(1).price.price == 0 || dataComparingForThisAdapter.comparingRecievingItems.get(1).isItemNotInStock()) {
                            viewHolder.priceViewSecondItem.setVisibility(View.INVISIBLE);
                        }
                    }
                    if (dataComparingForThisAdapter.comparingRecievingItems.size() > 2) {
                        if ((int) dataComparingForThisAdapter.comparingRecievingItems.get(2).price.price == 0 || dataComparingForThisAdapter.comparingRecievingItems.get(2).isItemNotInStock()) {
                            viewHolder.priceViewThirdItem.setVisibility(View.INVISIBLE);
                        }
                    }
                    if (dataComparingForThisAdapter.comparingRecievingItems.size() > 3) {
                        if ((int) dataComparingForThisAdapter.comparingRecievingItems.get(3).price.price == 0 || dataComparingForThisAdapter.comparingRecievingItems.get(3).isItemNotInStock()) {
                            viewHolder.priceViewRightItem.setVisibility(View.INVISIBLE);
                        }
                    }
                } else {
                    // Phone path, which expects at least one item. With one item the right column
                    // is always hidden. With two or more, the right column is first made VISIBLE,
                    // so a recycled view does not keep a stale INVISIBLE state, and is then hidden
                    // again if item 1 is out of stock.
                    if (dataComparingForThisAdapter.comparingRecievingItems.size() == 1) {
                        if (dataComparingForThisAdapter.comparingRecievingItems.get(0).isItemNotInStock()) {
                            viewHolder.priceViewLeftItem.setVisibility(View.INVISIBLE);
                        }
                        viewHolder.priceViewRightItem.setVisibility(View.INVISIBLE);
                    } else {
                        viewHolder.priceViewRightItem.setVisibility(View.VISIBLE);
                        if (dataComparingForThisAdapter.comparingRecievingItems.get(0).isItemNotInStock()) {
                            viewHolder.priceViewLeftItem.setVisibility(View.INVISIBLE);
                        }
                        if (dataComparingForThisAdapter.comparingRecievingItems.get(1).isItemNotInStock()) {
                            viewHolder.priceViewRightItem.setVisibility(View.INVISIBLE);
                        }
                    }
                }
                // Tablets move on to adjustPriceForTablet. Phones check items 0 and 1 by article
                // number, converted to a String, with BasketUtils.isPriceShownInShop. When that is
                // true, the shop label is shown and the price view is set to GONE so it takes no
                // space. Otherwise the label is hidden and the truncated int price is set.
                if (CoreUtils.isTablet()) {
                    adjustPriceForTablet(viewHolder);
                } else if (!dataComparingForThisAdapter.comparingRecievingItems.isEmpty()) {
                    if (BasketUtils.isPriceShownInShop(String.valueOf(dataComparingForThisAdapter.comparingRecievingItems.get(0).article))) {
                        viewHolder.imageLabelForLeftItem.setVisibility(View.VISIBLE);
                        viewHolder.priceViewLeftItem.setVisibility(View.GONE);
                    } else {
                        viewHolder.imageLabelForLeftItem.setVisibility(View.GONE);
                        viewHolder.priceViewLeftItem.setPrice((int) dataComparingForThisAdapter.comparingRecievingItems.get(0).price.price);
                    }
                    if (dataComparingForThisAdapter.comparingRecievingItems.size() > 1) {
                        if (BasketUtils.isPriceShownInShop(String.valueOf(dataComparingForThisAdapter.comparingRecievingItems.get(1).article))) {
                            viewHolder.imageLabelForRightItem.setVisibility(View.VISIBLE);
                            viewHolder.priceViewRightItem.setVisibility(View.GONE);
                        } else {
                            viewHolder.imageLabelForRightItem.setVisibility(View.GONE);
                            viewHolder.priceViewRightItem.setPrice((int) dataComparingForThisAdapter.comparingRecievingItems.get(1).price.price);
                        }
                    }
                }
                // Stores the holder so that the next reuse of this view skips the findViewById
                // lookups.
                convertView.setTag(viewHolder);
                break;
            case COMPARE_ITEM:
                // Offset by one because row 0 is the price row.
                CompareItemGroup group = dataComparingForThisAdapter.groups.get(position - 1);
                // One list per column, filled in the same feature order. Each entry is "name:", a
                // newline, two spaces and the value; for example, a feature named Weight with
                // value 2 kg gives "Weight:\n  2 kg".
                ArrayList<String> textToShowList_1 = new ArrayList<>();
                ArrayList<String> textToShowList_2 = new ArrayList<>();
                ArrayList<String> textToShowList_3 = new ArrayList<>();
                ArrayList<String> textToShowList_4 = new ArrayList<>();
                // On tablets the first column always comes from values index 0. The other columns
                // are filled according to the number of compared items, with column n reading
                // values index n - 1. This assumes every feature has at least as many values as
                // there are items. A null first value shows as "-", while a null value in any
                // other column shows as an empty string.
                if (CoreUtils.isTablet()) {
                    for (int i = 0; i < group.features.size(); i++) {
                        String valueString;
                        if (group.features.get(i).values.get(0) == null) {
                            valueString = "-";
                        } else {
                            valueString = group.features.get(i).values.get(0);
                        }
                        String feature = group.features.get(i).name + ":" + "\n" + "  " + valueString;
                        // With showAllCharacteristics off, a feature is kept only when its mark is
                        // "different". Calling equals on the literal keeps a null mark from
                        // throwing and just drops the feature.
                        if (showAllCharacteristics) {
                            textToShowList_1.add(feature);
                        } else {
                            if ("different".equals(group.features.get(i).mark)) {
                                textToShowList_1.add(feature);
                            }
                        }
                        // Item counts of 2, 3 and 4 fill lists 2, 2–3 and 2–4 respectively. With
                        // one item only list 1 is filled; adjustBenefitsForTablet shows it in the
                        // second column.
                        if (dataComparingForThisAdapter.comparingRecievingItems.size() == 2) {
                            if (group.features.get(i).values.get(1) == null) {
                                valueString = "";
                            } else {
                                valueString = group.features.get(i).values.get(1);
                            }
                            feature = group.features.get(i).name + ":" + "\n" + "  " + valueString;
                            if (showAllCharacteristics) {
                                textToShowList_2.add(feature);
                            } else {
                                if ("different".equals(group.features.get(i).mark)) {
                                    textToShowList_2.add(feature);
                                }
                            }
                        } else if (dataComparingForThisAdapter.comparingRecievingItems.size() == 3) {
                            if (group.features.get(i).values.get(1) == null) {
                                valueString = "";
                            } else {
                                valueString = group.features.get(i).values.get(1);
                            }
                            feature = group.features.get(i).name + ":" + "\n" + "  " + valueString;
                            if (showAllCharacteristics) {
                                textToShowList_2.add(feature);
                            } else {
                                if ("different".equals(group.features.get(i).mark)) {
                                    textToShowList_2.add(feature);
                                }
                            }
                            if (group.features.get(i).values.get(2) == null) {
                                valueString = "";
                            } else {
                                valueString = group.features.get(i).values.get(2);
                            }
                            feature = group.features.get(i).name + ":" + "\n" + "  " + valueString;
                            if (showAllCharacteristics) {
                                textToShowList_3.add(feature);
                            } else {
                                if ("different".equals(group.features.get(i).mark)) {
                                    textToShowList_3.add(feature);
                                }
                            }
                        } else if (dataComparingForThisAdapter.comparingRecievingItems.size() == 4) {
                            if (group.features.get(i).values.get(1) == null) {
                                valueString = "";
                            } else {
                                valueString = group.features.get(i).values.get(1);
                            }
                            feature = group.features.get(i).name + ":" + "\n" + "  " + valueString;
                            if (showAllCharacteristics) {
                                textToShowList_2.add(feature);
                            } else {
                                if ("different".equals(group.features.get(i).mark)) {
                                    textToShowList_2.add(feature);
                                }
                            }
                            if (group.features.get(i).values.get(2) == null) {
                                valueString = "";
                            } else {
                                valueString = group.features.get(i).values.get(2);
                            }
                            feature = group.features.get(i).name + ":" + "\n" + "  " + valueString;
                            if (showAllCharacteristics) {
                                textToShowList_3.add(feature);
                            } else {
                                if ("different".equals(group.features.get(i).mark)) {
                                    textToShowList_3.add(feature);
                                }
                            }
                            if (group.features.get(i).values.get(3) == null) {
                                valueString = "";
                            } else {
                                valueString = group.features.get(i).values.get(3);
                            }
                            feature = group.features.get(i).name + ":" + "\n" + "  " + valueString;
                            if (showAllCharacteristics) {
                                textToShowList_4.add(feature);
                            } else {
                                if ("different".equals(group.features.get(i).mark)) {
                                    textToShowList_4.add(feature);
                                }
                            }
                        }
                    }
                } else {
                    // The phone branch builds at most two columns. Whether the second column is
                    // filled depends on the feature having more than one value, not on the item
                    // count.
                    for (int i = 0; i < group.features.size(); i++) {
                        String valueString;
                        if (group.features.get(i).values.get(0) == null) {
                            valueString = "-";
                        } else {
                            valueString = group.features.get(i).values.get(0);
                        }
                        String feature = group.features.get(i).name + ":" + "\n" + "  " + valueString;
                        if (showAllCharacteristics) {
                            textToShowList_1.add(feature);
                        } else {
                            if ("different".equals(group.features.get(i).mark)) {
                                textToShowList_1.add(feature);
                            }
                        }
                        if (group.features.get(i).values.size() > 1) {
                            if (group.features.get(i).values.get(1) == null) {
                                valueString = "";
                            } else {
                                valueString = group.features.get(i).values.get(1);
                            }
                            feature = group.features.get(i).name + ":" + "\n" + "  " + valueString;
                            if (showAllCharacteristics) {
                                textToShowList_2.add(feature);
                            } else {
                                if ("different".equals(group.features.get(i).mark)) {
                                    textToShowList_2.add(feature);
                                }
                            }
                        }
                    }
                }
                // Inflation comes after the lists are built, because the lists depend only on the
                // data and not on the view.
                if (convertView == null) {
                    convertView = ((LayoutInflater) AppContextHolder.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.compare_adapter_item, null);
                    viewHolder = new ViewHolder();
                    if (CoreUtils.isTablet()) {
                        viewHolder.leftItemBenefitsView = (BenefitsView) convertView.findViewById(R.id.left_item_benefits_view);
                        // Styling is applied once at inflation. A recycled view keeps it, so later
                        // binds only set paragraphs and visibility.
                        adjustBenefits(viewHolder.leftItemBenefitsView);
                        viewHolder.secondItemBenefitsView = (BenefitsView) convertView.findViewById(R.id.second_item_benefits_view);
                        adjustBenefits(viewHolder.secondItemBenefitsView);
                        viewHolder.thirdItemBenefitsView = (BenefitsView) convertView.findViewById(R.id.third_item_benefits_view);
                        adjustBenefits(viewHolder.thirdItemBenefitsView);
                        viewHolder.rightItemBenefitsView = (BenefitsView) convertView.findViewById(R.id.right_item_benefits_view);
                        adjustBenefits(viewHolder.rightItemBenefitsView);
                    } else {
                        // The phone holder gets only the left and right benefits views.
                        viewHolder.leftItemBenefitsView = (BenefitsView) convertView.findViewById(R.id.left_item_benefits_view);
                        adjustBenefits(viewHolder.leftItemBenefitsView);
                        viewHolder.rightItemBenefitsView = (BenefitsView) convertView.findViewById(R.id.right_item_benefits_view);
                        adjustBenefits(viewHolder.rightItemBenefitsView);
                    }
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }
                // On tablets, the four lists are assigned to the benefits views according to the
                // item count and orientation.
                if (CoreUtils.isTablet()) {
                    adjustBenefitsForTablet(viewHolder, textToShowList_1, textToShowList_2, textToShowList_3, textToShowList_4);
                } else {
                    viewHolder.leftItemBenefitsView.setParagraphs(textToShowList_1);
                    viewHolder.rightItemBenefitsView.setParagraphs(textToShowList_2);
                }
                convertView.setTag(viewHolder);
                break;
        }
        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled header by casting it to CatalogSectionView, and otherwise builds one
        // with the application context. Row 0 gets the fixed label for the price row, and each
        // other row gets the name of its group, read from groups index position - 1.
        CatalogSectionView sectionView = (CatalogSectionView) (convertView == null ? new CatalogSectionView(AppContextHolder.context) : convertView);
        if (position == 0) {
            sectionView.setText("ЦЕНА");
        } else if (position > 0) {
            sectionView.setText(dataComparingForThisAdapter.groups.get(position - 1).group);
        }
        return sectionView;
    }

    @Override
    public long getHeaderId(int position) {
        // The header id equals the position, so no two rows share an id and each row draws its own
        // header.
        return position;
    }

    @Override
    public void clearItem(ItemCard item) {
        // Passes the clear request to the delegate, and does nothing if the delegate has been
        // collected or was never set.
        if (delegate.get() != null) {
            delegate.get().clearItem(item);
        }
    }

    @Override
    public void userClickedOnBuyButton(ItemCard itemToBuy, String imageURLStringOfItem) {
        // Passes the buy request, with the item image URL, to the delegate when one is present.
        if (delegate.get() != null) {
            delegate.get().userClickedOnBuyButton(itemToBuy, imageURLStringOfItem);
        }
    }

    public void setDelegate(CompareItemAdapterDelegate delegate) {
        // Writes the static field, so this replaces the delegate for every CompareItemAdapter.
        // Passing null makes every forwarding call do nothing.
        CompareItemAdapter.delegate = new WeakReference<>(delegate);
    }

    public void setDataForAdapter(CompareData dataToCompare) {
        // Replaces the data and asks the list to redraw. getCount and getView read the new groups
        // and items on the next layout pass.
        dataComparingForThisAdapter = dataToCompare;
        notifyDataSetChanged();
    }

    /**
     * The first two methods report user actions. The last three manage a buffer of article numbers
     * that are in the buy process; the adapter passes them on and also uses them in checkItems.
     */
    public interface CompareItemAdapterDelegate {
        void clearItem(ItemCard item);

        void userClickedOnBuyButton(ItemCard itemToBuy, String imageURLStringOfItem);

        boolean isItemInBuyProcess(int itemArticle);

        void addToItemsInBuyProcessBuffer(int itemArticle);

        void removeFromItemsInBuyProcessBuffer(int itemArticle);
    }

    /**
     * Brings the buy-process buffer into line with the cart. An item in the cart but not in the
     * buffer is added, and an item in the buffer but not in the cart is removed. The cart list
     * must not be null. contains receives the article autoboxed to Integer, so it compares by
     * value and never by index. For example, with cart [101], item 101 not buffered and item 202
     * buffered, 101 is added and 202 removed, and the list is notified twice. With no delegate,
     * every in-cart item counts as not buffered, so each one still triggers a notify even though
     * nothing is stored.
     */
    public void checkItems(ArrayList<Integer> articlesOfItemsInCart) {
        if (dataComparingForThisAdapter == null || dataComparingForThisAdapter.comparingRecievingItems == null) {
            return;
        }
        for (ItemCard item : dataComparingForThisAdapter.comparingRecievingItems) {
            boolean itemInBuyProcess = isItemInBuyProcess(item.article);
            boolean itemIsInCart = articlesOfItemsInCart.contains(item.article);
            boolean itemWasChanged = false;
            if (itemIsInCart && !itemInBuyProcess) {
                addToItemsInBuyProcessBuffer(item.article);
                itemWasChanged = true;
            }
            if (!itemIsInCart && itemInBuyProcess) {
                removeFromItemsInBuyProcessBuffer(item.article);
                itemWasChanged = true;
            }
            // Notifies once per changed item, inside the loop, not once after it.
            if (itemWasChanged) {
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public boolean isItemInBuyProcess(int itemArticleNumber) {
        // Reports false when no delegate is reachable, which makes checkItems treat every item as
        // outside the buy process.
        return delegate.get() == null ? false : delegate.get().isItemInBuyProcess(itemArticleNumber);
    }

    @Override
    public void addToItemsInBuyProcessBuffer(int itemArticleNumber) {
        // Passes the article on to the delegate's buffer, or does nothing when the delegate is
        // gone.
        if (delegate.get() != null) {
            delegate.get().addToItemsInBuyProcessBuffer(itemArticleNumber);
        }
    }

    @Override
    public void removeFromItemsInBuyProcessBuffer(int itemArticleNumber) {
        // Removes the article through the delegate, or does nothing when the delegate is gone.
        if (delegate.get() != null) {
            delegate.get().removeFromItemsInBuyProcessBuffer(itemArticleNumber);
        }
    }

    /**
     * Sets black text and grey bullets (rgb 153, 153, 153) for a benefits view. Text and bullet
     * size are 18 on tablets and 14 on phones, and the paragraph margin is 14dp on tablets and 7dp
     * on phones.
     */
    private void adjustBenefits(BenefitsView benefitsView) {
        benefitsView.setMainTextColor(Color.BLACK);
        benefitsView.setMainTextSize(CoreUtils.isTablet() ? 18 : 14);
        benefitsView.setBulletColor(Color.rgb(153, 153, 153));
        benefitsView.setBulletSize(CoreUtils.isTablet() ? 18 : 14);
        benefitsView.setParagraphMargin(CoreUtils.dpToPx(CoreUtils.isTablet() ? 14.0 : 7.0));
    }

    /**
     * Tablet layout for the group rows. One item goes in the second column, with left and right
     * set to INVISIBLE so they still hold their space, and third set to GONE. Two items use left
     * and third in landscape, and left and second in portrait. Three items use the first three
     * columns, and four use all of them. Any other count leaves the views as they were.
     */
    private void adjustBenefitsForTablet(ViewHolder viewHolder, ArrayList<String> textToShowList_1, ArrayList<String> textToShowList_2, ArrayList<String> textToShowList_3, ArrayList<String> textToShowList_4) {
        if (dataComparingForThisAdapter.comparingRecievingItems.size() == 1) {
            viewHolder.leftItemBenefitsView.setVisibility(View.INVISIBLE);
            viewHolder.rightItemBenefitsView.setVisibility(View.INVISIBLE);
            viewHolder.secondItemBenefitsView.setVisibility(View.VISIBLE);
            viewHolder.secondItemBenefitsView.setParagraphs(textToShowList_1);
            viewHolder.thirdItemBenefitsView.setVisibility(View.GONE);
        } else if (dataComparingForThisAdapter.comparingRecievingItems.size() == 2) {
            // The orientation comes from the current configuration of the application context, not
            // from the list's own context.
            Configuration currentConfig = AppContextHolder.context.getResources().getConfiguration();
            if (currentConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                viewHolder.leftItemBenefitsView.setVisibility(View.VISIBLE);
                viewHolder.leftItemBenefitsView.setParagraphs(textToShowList_1);
                viewHolder.thirdItemBenefitsView.setVisibility(View.VISIBLE);
                viewHolder.thirdItemBenefitsView.setParagraphs(textToShowList_2);
                viewHolder.secondItemBenefitsView.setVisibility(View.GONE);
                viewHolder.rightItemBenefitsView.setVisibility(View.GONE);
            } else {
                viewHolder.leftItemBenefitsView.setVisibility(View.VISIBLE);
                viewHolder.leftItemBenefitsView.setParagraphs(textToShowList_1);
                viewHolder.secondItemBenefitsView.setVisibility(View.VISIBLE);
                viewHolder.secondItemBenefitsView.setParagraphs(textToShowList_2);
                viewHolder.thirdItemBenefitsView.setVisibility(View.GONE);
                viewHolder.rightItemBenefitsView.setVisibility(View.GONE);
            }
        } else if (dataComparingForThisAdapter.comparingRecievingItems.size() == 3) {
            viewHolder.leftItemBenefitsView.setVisibility(View.VISIBLE);
            viewHolder.leftItemBenefitsView.setParagraphs(textToShowList_1);
            viewHolder.secondItemBenefitsView.setVisibility(View.VISIBLE);
            viewHolder.secondItemBenefitsView.setParagraphs(textToShowList_2);
            viewHolder.thirdItemBenefitsView.setVisibility(View.VISIBLE);
            viewHolder.thirdItemBenefitsView.setParagraphs(textToShowList_3);
            viewHolder.rightItemBenefitsView.setVisibility(View.GONE);
        } else if (dataComparingForThisAdapter.comparingRecievingItems.size() == 4) {
            viewHolder.leftItemBenefitsView.setVisibility(View.VISIBLE);
            viewHolder.leftItemBenefitsView.setParagraphs(textToShowList_1);
            viewHolder.secondItemBenefitsView.setVisibility(View.VISIBLE);
            viewHolder.secondItemBenefitsView.setParagraphs(textToShowList_2);
            viewHolder.thirdItemBenefitsView.setVisibility(View.VISIBLE);
            viewHolder.thirdItemBenefitsView.setParagraphs(textToShowList_3);
            viewHolder.rightItemBenefitsView.setVisibility(View.VISIBLE);
            viewHolder.rightItemBenefitsView.setParagraphs(textToShowList_4);
        }
    }

    /**
     * Tablet layout for the price row, using the same column mapping as adjustBenefitsForTablet so
     * that prices line up with their feature columns. Each shown item gets a price view or the
     * shop label. An out-of-stock item leaves its price view INVISIBLE, so the column keeps its
     * width.
     */
    private void adjustPriceForTablet(ViewHolder viewHolder) {
        // For one item the check is isDisplayItem or not userCanBuy, not stock. The price goes in
        // the second column, and the outer columns are set to INVISIBLE.
        if (dataComparingForThisAdapter.comparingRecievingItems.size() == 1) {
            viewHolder.priceViewLeftItem.setVisibility(View.INVISIBLE);
            viewHolder.priceViewRightItem.setVisibility(View.INVISIBLE);
            ItemCard item = dataComparingForThisAdapter.comparingRecievingItems.get(0);
            if (item.isDisplayItem() || !item.userCanBuy()) {
                viewHolder.priceViewSecondItem.setVisibility(View.INVISIBLE);
            } else {
                if (BasketUtils.isPriceShownInShop(String.valueOf(item.article))) {
                    viewHolder.priceViewSecondItem.setVisibility(View.GONE);
                    viewHolder.imageLabelSecondItem.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.priceViewSecondItem.setVisibility(View.VISIBLE);
                    viewHolder.priceViewSecondItem.setPrice((int) item.price.price);
                }
            }
        } else if (dataComparingForThisAdapter.comparingRecievingItems.size() == 2) {
            Configuration currentConfig = AppContextHolder.context.getResources().getConfiguration();
            // In landscape the second item's price goes in the third column, matching where
            // adjustBenefitsForTablet puts its features.
            if (currentConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                viewHolder.priceViewSecondItem.setVisibility(View.GONE);
                viewHolder.priceViewRightItem.setVisibility(View.GONE);

                ItemCard item_left_1 = dataComparingForThisAdapter.comparingRecievingItems.get(0);
                if (item_left_1.isItemNotInStock()) {
                    viewHolder.priceViewLeftItem.setVisibility(View.INVISIBLE);
                } else {
                    if (BasketUtils.isPriceShownInShop(String.valueOf(item_left_1.article))) {
                        viewHolder.priceViewLeftItem.setVisibility(View.GONE);
                        viewHolder.imageLabelForLeftItem.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.priceViewLeftItem.setPrice((int) item_left_1.price.price);
                        viewHolder.priceViewLeftItem.setVisibility(View.VISIBLE);
                    }
                }
                ItemCard item_left_2 = dataComparingForThisAdapter.comparingRecievingItems.get(1);
                if (item_left_2.isItemNotInStock()) {
                    viewHolder.priceViewThirdItem.setVisibility(View.INVISIBLE);
                } else {
                    if (BasketUtils.isPriceShownInShop(String.valueOf(item_left_2.article))) {
                        viewHolder.priceViewThirdItem.setVisibility(View.GONE);
                        viewHolder.imageLabelThirdItem.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.priceViewThirdItem.setPrice((int) item_left_2.price.price);
                        viewHolder.priceViewThirdItem.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // In portrait the two items use left and second, and the third and right price
                // views and labels are all set to GONE.
                viewHolder.priceViewThirdItem.setVisibility(View.GONE);
                viewHolder.priceViewRightItem.setVisibility(View.GONE);
                viewHolder.imageLabelThirdItem.setVisibility(View.GONE);
                viewHolder.imageLabelForRightItem.setVisibility(View.GONE);
                ItemCard item_left_1 = dataComparingForThisAdapter.comparingRecievingItems.get(0);
                if (item_left_1.isItemNotInStock()) {
                    viewHolder.priceViewLeftItem.setVisibility(View.INVISIBLE);
                } else {
                    if (BasketUtils.isPriceShownInShop(String.valueOf(item_left_1.article))) {
                        viewHolder.priceViewLeftItem.setVisibility(View.GONE);
                        viewHolder.imageLabelForLeftItem.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.priceViewLeftItem.setPrice((int) item_left_1.price.price);
                        viewHolder.priceViewLeftItem.setVisibility(View.VISIBLE);
                    }
                }
                ItemCard item_left_2 = dataComparingForThisAdapter.comparingRecievingItems.get(1);
                if (item_left_2.isItemNotInStock()) {
                    viewHolder.priceViewSecondItem.setVisibility(View.INVISIBLE);
                } else {
                    if (BasketUtils.isPriceShownInShop(String.valueOf(item_left_2.article))) {
                        viewHolder.priceViewSecondItem.setVisibility(View.GONE);
                        viewHolder.imageLabelSecondItem.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.priceViewSecondItem.setPrice((int) item_left_2.price.price);
                        viewHolder.priceViewSecondItem.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else if (dataComparingForThisAdapter.comparingRecievingItems.size() == 3) {
            // With three items the right column is not used.
            viewHolder.priceViewRightItem.setVisibility(View.GONE);
            ItemCard item_left_1 = dataComparingForThisAdapter.comparingRecievingItems.get(0);
            if (item_left_1.isItemNotInStock()) {
                viewHolder.priceViewLeftItem.setVisibility(View.INVISIBLE);
            } else {
                if (BasketUtils.isPriceShownInShop(String.valueOf(item_left_1.article))) {
                    viewHolder.priceViewLeftItem.setVisibility(View.GONE);
                    viewHolder.imageLabelForLeftItem.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.priceViewLeftItem.setPrice((int) item_left_1.price.price);
                    viewHolder.priceViewLeftItem.setVisibility(View.VISIBLE);
                }
            }
            ItemCard item_left_2 = dataComparingForThisAdapter.comparingRecievingItems.get(1);
            if (item_left_2.isItemNotInStock()) {
                viewHolder.priceViewSecondItem.setVisibility(View.INVISIBLE);
            } else {
                if (BasketUtils.isPriceShownInShop(String.valueOf(item_left_2.article))) {
                    viewHolder.priceViewSecondItem.setVisibility(View.GONE);
                    viewHolder.imageLabelSecondItem.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.priceViewSecondItem.setPrice((int) item_left_2.price.price);
                    viewHolder.priceViewSecondItem.setVisibility(View.VISIBLE);
                }
            }
            ItemCard item_left_3 = dataComparingForThisAdapter.comparingRecievingItems.get(2);
            if (item_left_3.isItemNotInStock()) {
                viewHolder.priceViewThirdItem.setVisibility(View.INVISIBLE);
            } else {
                if (BasketUtils.isPriceShownInShop(String.valueOf(item_left_3.article))) {
                    viewHolder.priceViewThirdItem.setVisibility(View.GONE);
                    viewHolder.imageLabelThirdItem.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.priceViewThirdItem.setPrice((int) item_left_3.price.price);
                    viewHolder.priceViewThirdItem.setVisibility(View.VISIBLE);
                }
            }
        } else if (dataComparingForThisAdapter.comparingRecievingItems.size() == 4) {
            // With four items each item has its own column. In the second, third and right columns
            // the label is also set to GONE when a price is shown, so a recycled label does not
            // stay visible.
            ItemCard item_left_1 = dataComparingForThisAdapter.comparingRecievingItems.get(0);
            if (item_left_1.isItemNotInStock()) {
                viewHolder.priceViewLeftItem.setVisibility(View.INVISIBLE);
            } else {
                if (BasketUtils.isPriceShownInShop(String.valueOf(item_left_1.article))) {
                    viewHolder.priceViewLeftItem.setVisibility(View.GONE);
                    viewHolder.imageLabelForLeftItem.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.priceViewLeftItem.setPrice((int) item_left_1.price.price);
                    viewHolder.priceViewLeftItem.setVisibility(View.VISIBLE);
                }
            }
            ItemCard item_left_2 = dataComparingForThisAdapter.comparingRecievingItems.get(1);
            if (item_left_2.isItemNotInStock()) {
                viewHolder.priceViewSecondItem.setVisibility(View.INVISIBLE);
            } else {
                if (BasketUtils.isPriceShownInShop(String.valueOf(item_left_2.article))) {
                    viewHolder.priceViewSecondItem.setVisibility(View.GONE);
                    viewHolder.imageLabelSecondItem.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.priceViewSecondItem.setPrice((int) item_left_2.price.price);
                    viewHolder.priceViewSecondItem.setVisibility(View.VISIBLE);
                    viewHolder.imageLabelSecondItem.setVisibility(View.GONE);
                }
            }
            ItemCard item_left_3 = dataComparingForThisAdapter.comparingRecievingItems.get(2);
            if (item_left_3.isItemNotInStock()) {
                viewHolder.priceViewThirdItem.setVisibility(View.INVISIBLE);
            } else {
                if (BasketUtils.isPriceShownInShop(String.valueOf(item_left_3.article))) {
                    viewHolder.priceViewThirdItem.setVisibility(View.GONE);
                    viewHolder.imageLabelThirdItem.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.priceViewThirdItem.setPrice((int) item_left_3.price.price);
                    viewHolder.priceViewThirdItem.setVisibility(View.VISIBLE);
                    viewHolder.imageLabelThirdItem.setVisibility(View.GONE);
                }
            }
            ItemCard item_left_4 = dataComparingForThisAdapter.comparingRecievingItems.get(3);
            if (item_left_4.isItemNotInStock()) {
                viewHolder.priceViewRightItem.setVisibility(View.INVISIBLE);
            } else {
                if (BasketUtils.isPriceShownInShop(String.valueOf(item_left_4.article))) {
                    viewHolder.priceViewRightItem.setVisibility(View.GONE);
                    viewHolder.imageLabelForRightItem.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.priceViewRightItem.setPrice((int) item_left_4.price.price);
                    viewHolder.priceViewRightItem.setVisibility(View.VISIBLE);
                    viewHolder.imageLabelForRightItem.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Caches the views of one inflated row. Price rows fill only the price and label fields, and
     * group rows fill only the benefits fields. The second and third fields are set only on
     * tablets.
     */
    private class ViewHolder {
        private BenefitsView leftItemBenefitsView;
        private BenefitsView secondItemBenefitsView;
        private BenefitsView rightItemBenefitsView;
        private BenefitsView thirdItemBenefitsView;
        private PriceView priceViewLeftItem;
        private PriceView priceViewSecondItem;
        private PriceView priceViewRightItem;
        private PriceView priceViewThirdItem;
        private ImageView imageLabelSecondItem;
        private ImageView imageLabelThirdItem;
        private ImageView imageLabelForLeftItem;
        private ImageView imageLabelForRightItem;
    }
}
