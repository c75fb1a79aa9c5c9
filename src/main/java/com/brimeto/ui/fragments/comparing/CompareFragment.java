/*
 * Shows the items of one comparison category as pages in a ViewPager, with a right-hand drawer
 * listing all comparison categories. loadOrReloadData is the central path: it rebuilds the
 * category list, sets the title and empty state, then splits the category's article numbers into
 * pages. Phones and tablets in portrait get adjacent pairs, and tablets in landscape get
 * overlapping groups of four. Removing an item, picking another category and, on tablets, a
 * NotificationCenter message all lead back into it. Buy clicks go through CompareFragmentModel,
 * and its errors open dialogs whose buttons this class also handles. Items reported as seen are
 * buffered and sent as one impressions event when the view is destroyed.
 */
package com.brimeto.ui.fragments.comparing;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.BasketUtils;
import com.brimeto.R;
import com.brimeto.core.CompareManager;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.GoogleTagTracker;
import com.brimeto.core.NotificationCenter;
import com.brimeto.core.data.bunnyObjects.CompareData;
import com.brimeto.core.data.catalog.Category;
import com.brimeto.core.data.category.CategoryForCompare;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.newCore.exceptions.IncompatibleBasketStateException;
import com.brimeto.newCore.exceptions.UnauthorizedUserException;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.SVGButton;
import com.brimeto.ui.fragments.CustomDialogFragment;
import com.brimeto.ui.fragments.NavigationFragment;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CompareFragment extends NavigationFragment implements
		CustomDialogFragment.CustomDialogListener, ChooseCompareCategoryAdapter.ChooseCompareCategoryDelegate,
		CompareItemFragment.CompareItemFragmentDelegate {

    private static final String TAG = CompareFragment.class.getSimpleName();

    private TextView screenTitleTextView;
    private TextView empltyCompareLabel;
	private FrameLayout topPanelViewContainer;
	private TextView comparisonCategoriesTitle;
	private ListView comparisonCategoriesListView;
	private DrawerLayout drawerLayout;
	private ViewPager comparisonPager;
	private ComparePagerAdapter comparisonPagerAdapter;
	private ChooseCompareCategoryAdapter comparisonCategoriesAdapter;
	private SVGButton openCategoriesButton;
	/**
	 * The pager page to show after each rebuild; setBeginPageOfViewPager and
	 * removeItemFromComparison set it before loadOrReloadData runs.
	 */
	private int currentPageOfViewPager = 0;
	/**
	 * Set by a category click and cleared by the next drawer close, so only that close reloads
	 * data.
	 */
	private boolean isCategoryClicked = false;
	private CategoryForCompare comparisonCategory;
	private OrientationChangeHandler orientationChangeHandler = new OrientationChangeHandler();

	/**
	 * Items reported as seen, waiting to be sent as impressions in onDestroyView;
	 * addItemToSendingBuffer keeps it free of repeats by article and list name.
	 */
	private Set<ItemCard> unsendedItems;

	/**
	 * Page list reused across reloads; each prepare method clears it and refills it before handing
	 * it to the pager adapter.
	 */
	ArrayList<CompareData> arrayListForCompareItemStructure = new ArrayList<>();

	/**
	 * Article numbers with a basket add under way, shared with the child compare pages through the
	 * delegate methods below.
	 */
	private HashSet<Integer> itemsInBuyProcess = new HashSet<>();

	private CompareFragmentModel compareFragmentModel = new CompareFragmentModel();

    private DisposableObserver<ArrayList<Integer>> addingArticlesBufferObserver;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.compare_fragment, container, false);
	}

	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

        // On tablets navigation clicks stay disabled while this view exists; onDestroyView enables
        // them again.
        if (CoreUtils.isTablet()) {
            NavigationActivity.getInstance().disableNavigationClicks();
        }

		// The buffer outlives the view, so a recreated view empties it rather than replacing it.
		if (unsendedItems == null) {
			unsendedItems = new HashSet<>();
		} else {
			unsendedItems.clear();
		}

		comparisonPager = (ViewPager) getSelfLayout().findViewById(R.id.compare_pager);
		CoreUtils.configureScrollableView(comparisonPager);

		topPanelViewContainer = (FrameLayout) getSelfLayout().findViewById(R.id.top_panel_container);
		empltyCompareLabel = (TextView) getSelfLayout().findViewById(R.id.empty_view_compare_label);
		empltyCompareLabel.setTypeface(FontManager.getTypeface(FontManager.Font.Regular));
		drawerLayout = (DrawerLayout) getSelfLayout().findViewById(R.id.drawer_layout_category_compare);
		comparisonCategoriesTitle = (TextView) getSelfLayout().findViewById(R.id.category_compare_name);
		comparisonCategoriesTitle.setTypeface(FontManager.getTypeface(FontManager.Font.Regular));
		openCategoriesButton = (SVGButton) getSelfLayout().findViewById(R.id.select_category_button);
		openCategoriesButton.setImageUrls("images/itemsList/topPanel/category_compare_button.svgz",
				"images/itemsList/topPanel/category_compare_button.svgz");
		openCategoriesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (drawerLayout != null) {
					if(drawerLayout.isDrawerOpen(Gravity.RIGHT)){
                        drawerLayout.closeDrawer(Gravity.RIGHT);
                    } else {
                        drawerLayout.openDrawer(Gravity.RIGHT);
                    }
				}
			}
		});

		comparisonCategoriesListView = (ListView) getSelfLayout().findViewById(R.id.compare_category_list_view);
		CoreUtils.configureScrollableView(comparisonCategoriesListView);

		// The adapter is built here only when missing, and loadOrReloadData below replaces it
		// anyway on each call.
		if (comparisonCategoriesAdapter == null) {
			ArrayList<CategoryForCompare> categoryForCompareArrayList = CompareManager.getInstance().getCategoriesForCompare();
			comparisonCategoriesAdapter = new ChooseCompareCategoryAdapter(AppContextHolder.context);
			comparisonCategoriesAdapter.setData(categoryForCompareArrayList);
			comparisonCategoriesAdapter.setDelegate(this);
			comparisonCategoriesListView.setAdapter(comparisonCategoriesAdapter);
		}

		// Restores the drawer header title for a category given through setCategory or chosen
		// before the view was recreated.
		if (comparisonCategory != null && comparisonCategory.title != null) {
			comparisonCategoriesTitle.setText(comparisonCategory.title);
		}

		loadOrReloadData();

        // Registered under code 12; OrientationChangeHandler reloads the pages on tablets when
        // notified, and onDestroyView removes it.
        NotificationCenter.getInstance().addObserver(orientationChangeHandler, 12);
	}

    @Override
    public void onResume() {
        super.onResume();

        sendOpenScreenEventInGoogleTag();

        trackScreen("Сравнение");
    }

    @Override
	public void onDestroyView() {
		super.onDestroyView();

		// Flushes the impression buffer before the observer is removed and navigation is enabled
		// again.
		sendViewedItemsInGoogleTag();

        NotificationCenter.getInstance().removeObserver(orientationChangeHandler);

        if (addingArticlesBufferObserver != null) {
            if (!addingArticlesBufferObserver.isDisposed()) {
                addingArticlesBufferObserver.dispose();
            }
        }

        if (CoreUtils.isTablet()) {
            NavigationActivity.getInstance().enableNavigationClicks();
        }
	}

	@Override
	protected NavigationFragment.NavigationBarMode setNavigationBarMode() {
		return NavigationBarMode.TopView;
	}

	@Override
	protected View getLeftItem() {
		return buildBackButton();
	}

	@Override
	protected View getSecondLeftItem() {
		return null;
	}

	@Override
	protected View getCenterItem() {
		if (screenTitleTextView == null) {
            screenTitleTextView = (TextView) buildTextView("");
        }

		return screenTitleTextView;
	}

	@Override
	protected View getRightItem() {
		return (CoreUtils.isTablet() ? buildTabletNavbarSecondRightItem(false) : null);
	}

	@Override
	protected View getSecondRightItem() {
		return (CoreUtils.isTablet() ? buildSearchField() : null);
	}

	@Override
	public void clearItem(ItemCard targetModel) {
		removeItemFromComparison(targetModel);
	}

	@Override
	public void compareTypeClicked(boolean diff) {

	}

	@Override
	public void userClickedOnBuyButton(ItemCard itemCard, String mwst) {
		if (itemCard.isPreorder()) {
			NavigationActivity.getInstance().showPreorder(itemCard);
		} else {
			itemsInBuyProcess.add(itemCard.article);
			addItemToBasket(itemCard);
		}
	}

	@Override
	public boolean isItemInBuyProcess(int article) {
		return itemsInBuyProcess.contains(article);
	}

	@Override
	public void addToItemsInBuyProcessBuffer(int article) {
		itemsInBuyProcess.add(article);
	}

	@Override
	public void removeFromItemsInBuyProcessBuffer(int article) {
		itemsInBuyProcess.remove(article);
	}

	@Override
	public void categoryForCompareClicked(final CategoryForCompare selectedCategory) {
		// The listener stays installed after this close, so later closes from the toggle button
		// find the flag false and reload nothing.
		this.isCategoryClicked = true;
		comparisonCategory = selectedCategory;

		drawerLayout.closeDrawers();
		drawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
			}

			@Override
			public void onDrawerOpened(View drawerView) {
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				if (isCategoryClicked) {
					isCategoryClicked = false;
					String categoryTitle = selectedCategory.title;
					// The reload is skipped when the chosen title equals the one already shown,
					// for example when the current category is picked again.
					if (!comparisonCategoriesTitle.getText().toString().equals(categoryTitle)) {
						comparisonCategoriesTitle.setText(categoryTitle);
						loadOrReloadData();
					}
				}
			}

			@Override
			public void onDrawerStateChanged(int newState) {
			}
		});
	}

	@Override
	public void positiveButtonClicked(CustomDialogFragment customDialogFragment) {
		customDialogFragment.dismiss();

		// The action is chosen by the dialog's positive button text: one label opens the profile
		// for sign-in, the other opens checkout, and any other text only dismisses.
		if ("Авторизоваться".equals(customDialogFragment.getPositiveButtonText())) {
			NavigationActivity.getInstance().showProfile(true, false, null);
		} else if ("Оформить".equals(customDialogFragment.getPositiveButtonText())) {
			NavigationActivity.getInstance().showUpdatedCheckout();
		}
	}

	@Override
	public void negativeButtonClicked(CustomDialogFragment customDialogFragment) {
		final ItemCard itemCard = customDialogFragment.getItemCard();

		// With an item attached and the negative button labelled for clearing, the item goes into
		// a fresh basket through addItemToNewBasket, which opens checkout on success.
		if (itemCard != null) {
			if ("Очистить".equals(customDialogFragment.getNegativeButtonText())) {
				addItemToNewBasket(itemCard);
			}
		}

		customDialogFragment.dismiss();
	}

	@Override
	public void negativeThirdButtonClicked(CustomDialogFragment f) {
	}

	@Override
	public void fragmentCancelled(CustomDialogFragment customDialogFragment) {
	}

	@Override
	public void checkBoxIsChanged(CompoundButton checkBox, boolean isChecked) {

	}

	@Override
	public void customViewClicked(CustomDialogFragment customDialogFragment, View v) {
	}

	/**
	 * Both setters only store values, which take effect at the next loadOrReloadData, such as the
	 * one in onViewCreated.
	 */
	public void setCategory(CategoryForCompare category) {
		this.comparisonCategory = category;
	}

	public void setBeginPageOfViewPager(int pageNumber) {
		this.currentPageOfViewPager = pageNumber;
	}

	/**
	 * Success emissions are ignored here. Errors become a sign-in dialog, an incompatible-basket
	 * dialog with this fragment as listener, or a plain message.
	 */
	private void addItemToBasket(final ItemCard itemCard) {
		compareFragmentModel.addItemToBasket(itemCard)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Observer<Integer>() {
					@Override
					public void onSubscribe(Disposable d) {

					}

					@Override
					public void onNext(Integer integer) {

					}

					@Override
					public void onError(Throwable e) {
						// The add is left to finish after the screen is gone, so its dialogs are shown only while attached.
						if (e instanceof UnauthorizedUserException && isAdded()) {
							BasketUtils.showUnauthorizedDialog((UnauthorizedUserException) e, getFragmentManager(), CompareFragment.this);
						} else if (e instanceof IncompatibleBasketStateException && isAdded()) {
							BasketUtils.showIncompatibleBasketDialog((IncompatibleBasketStateException) e, getFragmentManager(), CompareFragment.this);
						} else {
							CoreUtils.showErrorMessage(e.getMessage());
						}
					}

					@Override
					public void onComplete() {

					}
				});
	}

	/**
	 * Each successful emission opens the updated checkout, and errors show a message.
	 */
	private void addItemToNewBasket(final ItemCard itemCard) {
		compareFragmentModel.addItemToNewBasket(itemCard)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Observer<Integer>() {
					@Override
					public void onSubscribe(Disposable d) {

					}

					@Override
					public void onNext(Integer integer) {
						NavigationActivity.getInstance().showUpdatedCheckout();
					}

					@Override
					public void onError(Throwable e) {
						CoreUtils.showErrorMessage(e.getMessage());
					}

					@Override
					public void onComplete() {

					}
				});
	}

	private void removeItemFromComparison(ItemCard targetModel) {
		CompareManager.getInstance().removeFromCompare(targetModel, "ComparisonList");
		// The current page is saved so the rebuilt pager reopens at the same position.
		currentPageOfViewPager = comparisonPager.getCurrentItem();

		if (comparisonCategory != null && comparisonCategory.articles != null && !comparisonCategory.articles.isEmpty()) {
			int index = 0;

			for (int i = 0; i < comparisonCategory.articles.size(); i++) {
				final Integer article = comparisonCategory.articles.get(i);
				if (article == targetModel.article) {
					index = i;
					break;
				}
			}

			// The article also leaves the category's own list, which drives the page count. Once
			// the list is empty the screen goes back instead of reloading.
			comparisonCategory.articles.remove(index);

			if (comparisonCategory.articles.size() > 0) {
				loadOrReloadData();
			} else {
				NavigationActivity.getInstance().goBack();
			}
		}
	}

	private void loadOrReloadData() {
		// The category adapter is recreated on every call so the drawer reflects the categories
		// CompareManager holds now.
		ArrayList<CategoryForCompare> categoryForCompareArrayList = CompareManager.getInstance().getCategoriesForCompare();
		comparisonCategoriesAdapter = new ChooseCompareCategoryAdapter(AppContextHolder.context);
		comparisonCategoriesAdapter.setData(categoryForCompareArrayList);
		comparisonCategoriesAdapter.setDelegate(this);
		comparisonCategoriesListView.setAdapter(comparisonCategoriesAdapter);

		// Without a category or an article list nothing more is done, and the pager keeps its old
		// pages.
		if (comparisonCategory != null && comparisonCategory.articles != null) {
			if (comparisonCategory.articles.isEmpty()) {
                screenTitleTextView.setText("Сравнение");
                // With no categories left, the empty label replaces the drawer and top panel.
                // Otherwise this screen goes back and the activity's onCompareSelected is called.
                if (categoryForCompareArrayList.isEmpty()) {
                    empltyCompareLabel.setVisibility(View.VISIBLE);
                    drawerLayout.setVisibility(View.GONE);
                    topPanelViewContainer.setVisibility(View.GONE);
                } else {
                    NavigationActivity.getInstance().goBack();
                    NavigationActivity.getInstance().onCompareSelected();
                }
			} else {
				// The title carries the count, so three articles put 3 in parentheses.
				screenTitleTextView.setText("Сравнение (" + comparisonCategory.articles.size() + ")");
			}

			// The tablet split also depends on the current orientation, which
			// prepareTheDataForTabletPager reads.
			if (CoreUtils.isTablet()) {
				prepareTheDataForTabletPager(comparisonCategory.articles);
			} else {
				prepareTheDataForPhone(comparisonCategory.articles);
			}
		}
	}

	private void prepareTheDataForPhone(ArrayList<Integer> articles) {
		// Pages compare adjacent pairs: articles [A, B, C] give pages [A, B] and [B, C], so each
		// swipe moves one item on. A single article gets one page with just that article, and an
		// empty list gives no pages.
		arrayListForCompareItemStructure.clear();

		if (articles.size() == 1) {
			CompareData dataForCompareItem = new CompareData();
			dataForCompareItem.articles = articles;
			arrayListForCompareItemStructure.add(dataForCompareItem);
		}

		for (int i = 0; i < articles.size() - 1; i++) {
			CompareData dataForCompareItem = new CompareData();
			// The sublist is copied so each page keeps its own list apart from later changes to
			// articles.
			dataForCompareItem.articles = new ArrayList<>(articles.subList(i, i + 2));
			arrayListForCompareItemStructure.add(dataForCompareItem);
		}

		// The pager adapter is created once and reused; the new page list is set and the adapter
		// reattached so the pager rebuilds its pages.
		if (comparisonPagerAdapter == null) {
			comparisonPagerAdapter = new ComparePagerAdapter(getChildFragmentManager(), this);
			comparisonPagerAdapter.setDelegate(this);
			comparisonPagerAdapter.showAllCharacteristics = true;
		}

		if (articles.size() == 1) {
			comparisonPagerAdapter.showAllCharacteristics = true;
		}

		comparisonPagerAdapter.setDataForPageFragment(arrayListForCompareItemStructure);
		comparisonPager.setAdapter(comparisonPagerAdapter);
		// Jumps to the stored page without animation.
		comparisonPager.setCurrentItem(currentPageOfViewPager, false);
	}

	private void prepareTheDataForTabletPager(ArrayList<Integer> articles) {
		arrayListForCompareItemStructure.clear();
		final Configuration configuration = AppContextHolder.context.getResources().getConfiguration();

		if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// in landscape a page holds up to four articles, neighbouring pages share one article
			int pageCount;

			// Pages start at every third article and hold up to four. For 7 articles pageCount is
			// (5 / 3) + 1 = 2, giving pages 0–3 and 3–6; for 8 it is 3, giving 0–3, 3–6 and 6–7.
			// Four or fewer articles fit on one page, and with none that single page is empty.
			if (articles.size() > 4) {
				pageCount = ((articles.size() - 2) / 3) + 1;
			} else {
				pageCount = 1;
			}

			for (int i = 0; i < pageCount; i++) {
				int startComparisonNumber = (i == 0 ? 0 : i * 3);
				// The end is clamped to the list size, so the last page can hold fewer than four.
				int endComparisonNumber = articles.size() > (startComparisonNumber + 4) ?
						(startComparisonNumber + 4)
						: articles.size();

				CompareData compareDataForPage = new CompareData();
				compareDataForPage.articles = new ArrayList<>(articles.subList(startComparisonNumber, endComparisonNumber));

				arrayListForCompareItemStructure.add(compareDataForPage);
			}
		} else {
			// Portrait builds the same adjacent pairs as on a phone.
			if (articles.size() == 1) {
				CompareData dataForCompareItem = new CompareData();
				dataForCompareItem.articles = articles;
				arrayListForCompareItemStructure.add(dataForCompareItem);
			}

			for (int i = 0; i < articles.size() - 1; i++) {
				CompareData dataForCompareItem = new CompareData();
				dataForCompareItem.articles = new ArrayList<>(articles.subList(i, i + 2));
				arrayListForCompareItemStructure.add(dataForCompareItem);
			}
		}

		if (comparisonPagerAdapter == null) {
			comparisonPagerAdapter = new ComparePagerAdapter(getChildFragmentManager(), this);
			comparisonPagerAdapter.setDelegate(this);
			comparisonPagerAdapter.showAllCharacteristics = true;
		}

		if (articles.size() == 1) {
			comparisonPagerAdapter.showAllCharacteristics = true;
		}

		comparisonPagerAdapter.setDataForPageFragment(arrayListForCompareItemStructure);
		comparisonPagerAdapter.notifyDataSetChanged();
		comparisonPager.setAdapter(comparisonPagerAdapter);
		comparisonPager.setCurrentItem(currentPageOfViewPager, false);
	}

	private void sendOpenScreenEventInGoogleTag() {
		// Skipped once the inherited dataForGoogleTagWasSended flag is set, which
		// sendOWOXEventInGoogleTag does after its first send.
		if (!dataForGoogleTagWasSended) {
			GoogleTagTracker.getInstance().sendScreenEvent("ComparisonList", "ComparisonList", null, null, null,
					null, null, null, null, null, null, null, null, null, null);
		}
	}

	private void sendOWOXEventInGoogleTag(List<ItemCard> cardsInImpressionsArray) {
		// Sends only while the flag is clear and then sets it, so repeated calls add nothing. A
		// null list sends the event without impressions.
		if (!dataForGoogleTagWasSended) {
			Map<String, Object> newRecord = new HashMap<>();
			if (cardsInImpressionsArray != null) {
				newRecord.put("impressions", cardsInImpressionsArray);
			}

			GoogleTagTracker.getInstance().sendOwoxEvent("Non-Interactions", "show", "products",
					null, null, null, "ComparisonList", null, null, null,
					null, null, null, newRecord);

			dataForGoogleTagWasSended = true;
		}
	}

	public void addItemToSendingBuffer(ItemCard card) {
		// Cards without a listName are ignored. Repeats are found by article and listName rather
		// than by set equality, so the same article coming from two lists is kept twice.
		if (card != null && card.listName != null) {
			boolean itemAlreaduInSet = false;
			for (final ItemCard itemCard : unsendedItems) {
				if (itemCard.article == card.article &&
						itemCard.listName.equals(card.listName)) {
					itemAlreaduInSet = true;
					break;
				}
			}
			if (!itemAlreaduInSet) {
				if (unsendedItems == null) {
					unsendedItems = new HashSet<>();
				}
				unsendedItems.add(card);
			}
		}
	}

	public void addItemsToSendingBuffer(ArrayList<ItemCard> itemCards) {
		for (int i = 0; i < itemCards.size(); i++) {
			addItemToSendingBuffer(itemCards.get(i));
		}
	}

	private void sendViewedItemsInGoogleTag() {
		// The buffer is copied and cleared before sending, so each item is reported once.
		List<ItemCard> sendUnsendedItems = null;

		if (unsendedItems != null && !unsendedItems.isEmpty()) {
			CoreUtils.log(TAG, "GOOGLE TAG: buffer of unsended items size = " + unsendedItems.size());
			sendUnsendedItems = new ArrayList<>();
			sendUnsendedItems.addAll(unsendedItems);
			unsendedItems.clear();
		} else {
			CoreUtils.log(TAG, "GOOGLE TAG: buffer of unsended items is empty");
		}

		if (sendUnsendedItems != null) {
			// Only when the category has a non-empty id and title is each item stamped with it as
			// its category; otherwise the items keep their own.
			if (comparisonCategory != null && comparisonCategory.id != null && comparisonCategory.title != null
					&& !comparisonCategory.id.equals("") && !comparisonCategory.title.equals("")) {
				for (ItemCard sendUnsendedItem : sendUnsendedItems) {
					sendUnsendedItem.category = new Category();
					sendUnsendedItem.category.title = this.comparisonCategory.title;
					sendUnsendedItem.category.id = this.comparisonCategory.id;
				}
			}

			sendOWOXEventInGoogleTag(sendUnsendedItems);
		}
	}

	/**
	 * Reloads on any message while on a tablet, so the landscape or portrait page split is
	 * recomputed; on phones messages are ignored.
	 */
	private class OrientationChangeHandler extends Handler {
		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);
			if (CoreUtils.isTablet()) {
				loadOrReloadData();
			}
		}
	}

}
