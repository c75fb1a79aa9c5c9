/*
 * Shows the modifications (variant items) of one item card in a phone layout, with a right-side
 * filter drawer, a pull-to-refresh list and a top panel. setDataForModificationsScreen supplies
 * the card and its modification articles, and requestModifications asks ModificationsDataModel for
 * the matching ItemCards. The result goes into currentItemArray and through
 * updateModificationsList into UpdatedItemsListAdapter. Sorting from the drawer re-sorts a copy of
 * currentItemArray, and list-mode changes cycle the adapter's layout and persist it in
 * UserSettingsManager. Basket, favorites and compare actions from the adapter go to data providers
 * on the main thread, and their disposables go into the inherited disposableContainer.
 */
package com.brimeto.ui.fragments.items.currentItem.phone;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.BasketUtils;
import com.brimeto.R;
import com.brimeto.core.AnalyticsHelper;
import com.brimeto.core.CompareManager;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.NotificationCenter;
import com.brimeto.core.UserSettingsManager;
import com.brimeto.core.data.category.CategoryForCompare;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.notificationObjects.NavigationViewResizeNotificationData;
import com.brimeto.newCore.dataProviders.FavoritesDataProvider;
import com.brimeto.newCore.exceptions.IncompatibleBasketStateException;
import com.brimeto.newCore.exceptions.UnauthorizedUserException;
import com.brimeto.newCore.jsonMirrors.StatusOnlyJM;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.CustomGridLayoutManager;
import com.brimeto.ui.customViews.CustomProgressBar;
import com.brimeto.ui.customViews.MaterialStandardButton;
import com.brimeto.ui.customViews.pullToRefresh.PullToRefreshView;
import com.brimeto.ui.fragments.CustomDialogFragment;
import com.brimeto.ui.fragments.NavigationFragment;
import com.brimeto.ui.fragments.items.itemsList.TopPanelView;
import com.brimeto.ui.fragments.items.itemsList.UpdatedItemsListAdapter;
import com.brimeto.ui.fragments.items.itemsList.phone.filters.FiltersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Serves as delegate for its own top panel, item adapter and filters adapter, and as listener for
 * the basket dialogs it opens; several callbacks from these interfaces have empty bodies and do
 * nothing here.
 */
public class ModificationsListFragmentPhone extends NavigationFragment implements CustomDialogFragment.CustomDialogListener, TopPanelView.TopPanelViewDelegate,
		UpdatedItemsListAdapter.UpdatedItemsListAdapterDelegate, FiltersAdapter.FiltersAdapterDelegate {
	private static final String TAG = AccesuarsListFragmentPhone.class.getSimpleName();

	/**
	 * Provides the modifications request, the basket-add streams and the buffer of articles
	 * currently being added to the basket.
	 */
	private ModificationsDataModel modificationsDataModel;

	private CustomProgressBar progressBar;
	protected TopPanelView topPanel;
	private DrawerLayout drawerLayout;
	/**
	 * Set by the apply-filters button and consumed once by onDrawerClosed, so closing the drawer
	 * any other way leaves the list alone.
	 */
	private boolean reloadListOnDrawerClose = false;

	private RecyclerView itemsListView;
	private TextView emptyView;

	private NavigationViewResizeHandler navigationViewResizeHandler;

	private UpdatedItemsListAdapter itemsListAdapter;
	private FiltersAdapter filtersAdapter;
	private boolean sortTypeChanged;
	private PullToRefreshView pullToRefreshView;

	private MaterialStandardButton applyFiltersButton;
	/**
	 * Recreated or cleared on every onViewCreated, so it never carries entries over from a
	 * previous view.
	 */
	private Set<ItemCard> unsendedItems;

	private CustomGridLayoutManager gridLayoutManager;
	private DisposableObserver<ArrayList<Integer>> addingArticlesBufferObserver;
	/**
	 * -1 means no article; onResume reuses the loaded list only when this matches the current
	 * card's article.
	 */
	private int currentArticleItemCard = -1;

	/**
	 * Last unsorted list from requestModifications; sorting works on a clone of it, and onResume
	 * uses its size for the apply-button label.
	 */
	private ArrayList<ItemCard> currentItemArray;
	/**
	 * Article numbers taken from the card's getModifications; they are the only input to
	 * requestModifications.
	 */
	private ArrayList<Integer> articulesForModifiactions;
	private ItemCard currentItemCard;

	/**
	 * Both adapters are built once per fragment instance, so they outlive view recreation;
	 * onDestroyView clears the item adapter's delegate and restoreDelagates sets it again in
	 * onResume.
	 */
	public ModificationsListFragmentPhone() {
		modificationsDataModel = new ModificationsDataModel();
		navigationViewResizeHandler = new NavigationViewResizeHandler();
		itemsListAdapter = new UpdatedItemsListAdapter("Catalog");
		itemsListAdapter.setDelegate(this);
		filtersAdapter = new FiltersAdapter(AppContextHolder.context,true);
		filtersAdapter.setDelegate(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.accessories_list_fragment_phone, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The set may already exist if the view was destroyed and recreated on the same instance,
		// so it is emptied instead of replaced.
		if (unsendedItems == null) {
			unsendedItems = new HashSet<>();
		} else {
			unsendedItems.clear();
		}
		// Must run before updateListMode below, because it looks up topPanel and builds
		// gridLayoutManager, and updateListMode dereferences both.
		initDrawerLayout();
		subscribeOnArticlesInAddingProcessBuffer();
		// Stored codes 0, 1 and 2 map to LIST, LIST_DETAILED and GRID; any other value leaves the
		// adapter in its constructor mode and skips updateListMode.
		switch (UserSettingsManager.getInstance().getInt(UserSettingsManager.SettingsKeys.ITEMS_LIST_MODE)) {
			case 0:
				updateListMode(UpdatedItemsListAdapter.Mode.LIST);
				break;
			case 1:
				updateListMode(UpdatedItemsListAdapter.Mode.LIST_DETAILED);
				break;
			case 2:
				updateListMode(UpdatedItemsListAdapter.Mode.GRID);
				break;
		}
	}

	private void initDrawerLayout() {
		drawerLayout = (DrawerLayout) getSelfLayout().findViewById(R.id.filter_drawer);
		// Locked closed stops the user from swiping the drawer open; filterButtonClicked still
		// opens it from code.
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
				return;
			}

			@Override
			public void onDrawerOpened(@NonNull View drawerView) {
				return;
			}

			@Override
			public void onDrawerClosed(@NonNull View drawerView) {
				// Only the apply-filters path sets the flag; resetting it first keeps a later
				// close from clearing the list again.
				if (reloadListOnDrawerClose) {
					reloadListOnDrawerClose = false;
					progressBar.setVisibility(View.VISIBLE);
					itemsListAdapter.clear();
				}
			}

			@Override
			public void onDrawerStateChanged(int newState) {
				return;
			}
		});
		// Views are found in this order; initItemsList must precede any updateListMode call, and
		// initSidePanel sets applyFiltersButton, which updateModificationsList writes to.
		initTopPanel();
		initProgressBar();
		initPullToRefreshView();
		initItemsList();
		initSidePanel();
		initEmptyView();
	}

	private void initTopPanel() {
		topPanel = (TopPanelView) getSelfLayout().findViewById(R.id.top_panel);
		topPanel.setDelegate(this);
		topPanel.setFilterButtonsEnabled(false);
		topPanel.setText("Варианты");
	}

	private void initProgressBar() {
		progressBar = (CustomProgressBar) getSelfLayout().findViewById(R.id.custom_progress_bar);
	}

	private void initPullToRefreshView() {
		pullToRefreshView = (PullToRefreshView) getSelfLayout().findViewById(R.id.swipe_to_refresh_component);
		pullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A refresh drops all filter selections before reloading, so the reloaded list is
				// unfiltered.
				filtersAdapter.clearFilters(true);
				// Disabled until the result arrives; updateModificationsList re-enables it only
				// for a non-empty list, and the error path re-enables it unconditionally.
				pullToRefreshView.setEnabled(false);
				requestModifications();
			}
		});
		// Stays disabled until onResume enables it.
		pullToRefreshView.setEnabled(false);
	}

	private void initItemsList() {
		gridLayoutManager = new CustomGridLayoutManager(AppContextHolder.context);
		// The span count comes from the adapter's mode, so a progress row spans the full width, an
		// empty grid filler takes the adapter's computed span, and each item takes one column.
		gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				// VIEW_TYPE_PROGRESS_BAR fills the whole row, VIEW_TYPE_EMPTY_GRID_ITEM is the empty grid filler
				switch (itemsListAdapter.getItemViewType(position)) {
					case UpdatedItemsListAdapter.VIEW_TYPE_PROGRESS_BAR:
						return itemsListAdapter.getSpanCount();
					case UpdatedItemsListAdapter.VIEW_TYPE_EMPTY_GRID_ITEM:
						return itemsListAdapter.getEmptyGridItemSpan();
					default:
						return 1;
				}
			}
		});

		itemsListView = (RecyclerView) getSelfLayout().findViewById(R.id.items_list_view);
		itemsListView.setLayoutManager(gridLayoutManager);
		itemsListView.setAdapter(itemsListAdapter);
		itemsListView.setOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				// Scrolling down hides the tab bar past 20 dp per event, and scrolling up shows it
				// past 10 dp; with dpToPx(20) giving 40 px, a dy of 50 hides it and a dy of 30
				// does nothing.
				if (dy > 0) {
					if (Math.abs(dy) > CoreUtils.dpToPx(20.0)) {
						CoreUtils.logDebug(TAG, "Здесь скрываем tabbar");
						NavigationActivity.getInstance().hideTabBar();
						NavigationActivity.getInstance().collapseNavigation();
					}
				} else if (dy < 0) {
					if (Math.abs(dy) > CoreUtils.dpToPx(10.0)) {
						CoreUtils.logDebug(TAG, "Здесь делаем tabbar видимым");
						NavigationActivity.getInstance().showTabBar();
						NavigationActivity.getInstance().expandNavigation();
					}
				}
			}
		});
		CoreUtils.disableOverScroll(itemsListView);
	}

	private void initSidePanel() {
		DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) ((ViewGroup) getSelfLayout().findViewById(R.id.side_panel)).getLayoutParams();
		// The drawer panel takes 90% of screen width; on a 1080 px wide screen that is 972 px
		// after the int cast.
		params.width = (int) (CoreUtils.getScreenWidth() * 0.9);
		StickyListHeadersListView filtersListView = (StickyListHeadersListView) getSelfLayout().findViewById(R.id.filters_list_view);
		CoreUtils.disableOverScroll(filtersListView);
		filtersListView.setAreHeadersSticky(true);
		filtersListView.setAdapter(filtersAdapter);
		filtersListView.setVerticalScrollBarEnabled(false);
		applyFiltersButton = (MaterialStandardButton) getSelfLayout().findViewById(R.id.apply_filters_button);
		applyFiltersButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only records the intent and closes; the reaction happens in onDrawerClosed.
				reloadListOnDrawerClose = true;
				drawerLayout.closeDrawers();
			}
		});
	}

	@Override
	protected NavigationBarMode setNavigationBarMode() {
		return NavigationBarMode.Overlay;
	}

	@Override
	protected View getLeftItem() {
		return buildBackButton();
	}

	/**
	 * Must be called before the fragment resumes, because onResume and trackItem dereference
	 * currentItemCard and requestModifications sends these articles.
	 */
	public void setDataForModificationsScreen(ItemCard currentItemCard) {
		this.articulesForModifiactions = currentItemCard.getModifications();
		this.currentItemCard = currentItemCard;
	}

	private void subscribeOnArticlesInAddingProcessBuffer() {
		// Each emission is the list of articles being added to the basket; the adapter marks them
		// via checkItems on the main thread. Errors and completion are ignored, and onDestroyView
		// disposes the subscription, so each new view subscribes again.
		addingArticlesBufferObserver = modificationsDataModel.getArticlesInAddingProcessBuffer()
				.observeOn(AndroidSchedulers.mainThread())
				.subscribeWith(new DisposableObserver<ArrayList<Integer>>() {
									@Override
									public void onNext(@io.reactivex.annotations.NonNull ArrayList<Integer> integers) {
										CoreUtils.logDebug(TAG, "subscribeOnArticlesInAddingPProcessBuffer " + integers.size() + "currentArticleItemCard " + currentArticleItemCard);
										itemsListAdapter.checkItems(integers);
									}

									@Override
									public void onError(@io.reactivex.annotations.NonNull Throwable e) {
									}

									@Override
									public void onComplete() {
									}
								}
				);
	}

	private void initEmptyView() {
		emptyView = (TextView) getSelfLayout().findViewById(R.id.empty_text);
		emptyView.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
		emptyView.setText("Извините, по Вашему запросу ничего не найдено");
		RelativeLayout.LayoutParams emptyViewLayoutParams = (RelativeLayout.LayoutParams) emptyView.getLayoutParams();
		emptyViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		emptyView.setLayoutParams(emptyViewLayoutParams);
	}

	public void requestModifications() {
		// The Disposable is added to disposableContainer in onSubscribe; the value is stored
		// before display so sorting and onResume can reuse it.
		modificationsDataModel.requestModifications(articulesForModifiactions).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<ArrayList<ItemCard>>() {
			@Override
			public void onNext(@NonNull ArrayList<ItemCard> value) {
				currentItemArray = value;
				updateModificationsList(value);
			}

			@Override
			public void onError(@NonNull Throwable e) {
				updateModificationsListWithError(e.getLocalizedMessage());
			}

			@Override
			public void onComplete() {
			}

			@Override
			public void onSubscribe(@NonNull Disposable d) {
				disposableContainer.add(d);
			}
		});
	}

	private void updateModificationsList(ArrayList<ItemCard> itemCardArrayList) {
		// A null list only hides the progress bar; the list and empty view keep their previous
		// state.
		progressBar.setVisibility(View.GONE);
		if (pullToRefreshView != null) {
			// Pull-to-refresh returns to idle and is re-enabled only when there is at least one
			// item.
			if (itemCardArrayList != null && itemCardArrayList.size() > 0) {
				pullToRefreshView.setState(PullToRefreshView.ViewStates.IDLE);
				pullToRefreshView.setEnabled(true);
			}
		}

		if (itemCardArrayList != null && !itemCardArrayList.isEmpty()) {
			if (itemsListAdapter != null) {
				itemsListAdapter.setItems(itemCardArrayList, itemCardArrayList.size());
				// The label combines the count with BasketUtils.declineProducts, which picks the
				// word form for that count.
				applyFiltersButton.setText("Показать " + (itemCardArrayList.size()) + " " + BasketUtils.declineProducts(itemCardArrayList.size()));
			}
		}

		// An empty list hides the refresh view and the list and shows the centred empty text
		// instead.
		if (itemCardArrayList != null && itemCardArrayList.isEmpty()) {
			progressBar.setVisibility(View.GONE);
			pullToRefreshView.setState(PullToRefreshView.ViewStates.IDLE);
			pullToRefreshView.setVisibility(View.GONE);
			itemsListView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModificationsListWithError(String message) {
		// Shows a fixed snackbar text; the message argument is not displayed.
		CoreUtils.showSnackbar("Что-то пошло не так");
		pullToRefreshView.setState(PullToRefreshView.ViewStates.IDLE);
		pullToRefreshView.setEnabled(true);
		progressBar.setVisibility(View.GONE);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reuses the loaded list only when the adapter has items and currentArticleItemCard is set
		// and equals the current card's article; otherwise the list is cleared and shown as
		// updating.
		if (itemsListAdapter.getItems() != null &&
				!itemsListAdapter.getItems().isEmpty() &&
				(currentArticleItemCard != -1 && currentArticleItemCard == currentItemCard.article)) {
			progressBar.setVisibility(View.GONE);
			pullToRefreshView.setState(PullToRefreshView.ViewStates.IDLE);
			if (currentItemArray != null && !currentItemArray.isEmpty()) {
				applyFiltersButton.setText("Показать " + (currentItemArray.size()) + " " + BasketUtils.declineProducts(currentItemArray.size()));
			}
		} else {
			if (itemsListAdapter != null) {
				itemsListAdapter.clear();
			}
			pullToRefreshView.setState(PullToRefreshView.ViewStates.UPDATING);
			progressBar.setVisibility(View.VISIBLE);
		}

		// Runs on every resume, so each return to this screen is tracked again, and the refresh
		// gesture is enabled whichever branch ran.
		trackItem();
		pullToRefreshView.setEnabled(true);
		restoreDelagates();
	}

	private void trackItem() {
		String analiticsTitle = "Карточка товара | " + currentItemCard.buildTitle() + " | Варианты";
		trackScreen(analiticsTitle);
	}

	/**
	 * Reattaches this fragment as delegate, since onDestroyView set the item adapter's delegate to
	 * null.
	 */
	private void restoreDelagates() {
		if (itemsListAdapter != null) {
			itemsListAdapter.setDelegate(this);
		}
		if (filtersAdapter != null) {
			filtersAdapter.setDelegate(this);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Listeners are detached and view fields nulled so the instance holds no references to the
		// destroyed view hierarchy.
		NotificationCenter.getInstance().removeHandler(navigationViewResizeHandler);
		topPanel = null;
		drawerLayout.setDrawerListener((DrawerLayout.DrawerListener) null);
		drawerLayout = null;
		applyFiltersButton.setOnClickListener(null);
		applyFiltersButton = null;
		pullToRefreshView.setOnRefreshListener(null);
		pullToRefreshView = null;
		itemsListAdapter.setDelegate(null);
		// Stops checkItems calls into the adapter after the view is gone.
		if (addingArticlesBufferObserver != null && !addingArticlesBufferObserver.isDisposed()) {
			addingArticlesBufferObserver.dispose();
		}
		// Restores the tab bar and navigation in case a downward scroll hid them.
		NavigationActivity.getInstance().showTabBar();
		NavigationActivity.getInstance().expandNavigation();
	}

	@Override
	public void listTypeButtonClicked() {
		// Each press advances LIST to LIST_DETAILED to GRID and back to LIST.
		switch (itemsListAdapter.getMode()) {
			case LIST:
				updateListMode(UpdatedItemsListAdapter.Mode.LIST_DETAILED);
				break;
			case LIST_DETAILED:
				updateListMode(UpdatedItemsListAdapter.Mode.GRID);
				break;
			case GRID:
				updateListMode(UpdatedItemsListAdapter.Mode.LIST);
				break;
		}
	}

	@Override
	public void sortButtonClicked() {

	}

	@Override
	public void filterButtonClicked() {
		drawerLayout.openDrawer(Gravity.RIGHT);
	}

	@Override
	public void updateListClicked(TopPanelView topPanelView) {

	}

	@Override
	public void backButtonClicked() {

	}

	private void updateListMode(UpdatedItemsListAdapter.Mode mode) {
		switch (mode) {
			case LIST:
				itemsListAdapter.setMode(UpdatedItemsListAdapter.Mode.LIST);
				// The top panel is given the next mode in the cycle, not the current one, so its
				// button shows what a press will switch to.
				topPanel.setListMode(UpdatedItemsListAdapter.Mode.LIST_DETAILED);
				// Persists the mode code, which onViewCreated reads back on the next view.
				UserSettingsManager.getInstance().putInt(UpdatedItemsListAdapter.Mode.LIST.getCode(), UserSettingsManager.SettingsKeys.ITEMS_LIST_MODE);
				break;
			case LIST_DETAILED:
				itemsListAdapter.setMode(UpdatedItemsListAdapter.Mode.LIST_DETAILED);
				topPanel.setListMode(UpdatedItemsListAdapter.Mode.GRID);
				UserSettingsManager.getInstance().putInt(UpdatedItemsListAdapter.Mode.LIST_DETAILED.getCode(), UserSettingsManager.SettingsKeys.ITEMS_LIST_MODE);
				break;
			case GRID:
				itemsListAdapter.setMode(UpdatedItemsListAdapter.Mode.GRID);
				topPanel.setListMode(UpdatedItemsListAdapter.Mode.LIST);
				UserSettingsManager.getInstance().putInt(UpdatedItemsListAdapter.Mode.GRID.getCode(), UserSettingsManager.SettingsKeys.ITEMS_LIST_MODE);
				break;
		}
		// Must follow setMode, since the span count depends on the adapter's new mode.
		gridLayoutManager.setSpanCount(itemsListAdapter.getSpanCount());
	}

	@Override
	public void positiveButtonClicked(CustomDialogFragment dialog) {
		dialog.dismiss();
		// The dialog's role is recognised only by its positive button text; one label opens the
		// profile screen, the other opens the basket, and any other text just dismisses.
		if ("Авторизоваться".equals(dialog.getPositiveButtonText())) {
			NavigationActivity.getInstance().showProfile(true, false, null);
		} else if ("Оформить".equals(dialog.getPositiveButtonText())) {
			NavigationActivity.getInstance().showBasket();
		}
	}

	@Override
	public void negativeButtonClicked(CustomDialogFragment dialog) {
		dialog.dismiss();
		ItemCard itemCard = dialog.getItemCard();
		if (itemCard != null) {
			// Only the clearing choice starts a new basket with the dialog's item; other negative
			// buttons just dismiss.
			if ("Очистить".equals(dialog.getNegativeButtonText())) {
				addItemToNewBasket(itemCard);
			}
		}
	}

	@Override
	public void negativeThirdButtonClicked(CustomDialogFragment dialog) {
		dialog.dismiss();
	}

	@Override
	public void fragmentCancelled(CustomDialogFragment dialog) {
	}

	@Override
	public void checkBoxIsChanged(CompoundButton buttonView, boolean isChecked) {
	}

	@Override
	public void customViewClicked(CustomDialogFragment dialog, View customView) {
	}

	@Override
	public void sortingTypeChanged(String sortingType) {
		sortTypeChanged = true;
		drawerLayout.closeDrawers();
		if (itemsListAdapter != null) {
			itemsListAdapter.clear();
		}

		try {
			// Sorting a clone keeps currentItemArray in its original order, which the third label
			// shows unchanged. A null currentItemArray makes the clone throw, the exception is
			// swallowed and the list stays cleared; an unmatched label also leaves it cleared.
			ArrayList<ItemCard> array = (ArrayList<ItemCard>) currentItemArray.clone();

			// The first label uses PriceSortComparatorByIncrease, which puts the highest price
			// first; the second uses PriceSortComparatorByDecrease, lowest first.
			if (sortingType.equals("Сначала дорогие")) {
				Collections.sort(array, new PriceSortComparatorByIncrease());
				updateModificationsList(array);
			} else if (sortingType.equals("Сначала недорогие")) {
				Collections.sort(array, new PriceSortComparatorByDecrease());
				updateModificationsList(array);
			} else if (sortingType.equals("Мы рекомендуем")) {
				updateModificationsList(array);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void filterStateChanged(String filterName, boolean filterValue) {
	}

	@Override
	public void rangeStateChanged(String rangeValue) {
	}

	@Override
	public void itemLoaded(ItemCard item) {

	}

	@Override
	public void itemClicked(ItemCard item, ArrayList<ItemCard> items) {
		AnalyticsHelper.trackClick(item, "Варианты");
		NavigationActivity.getInstance().showItemsPagerAt(items, item, "Варианты", "Catalog");
	}

	@Override
	public void addToFavoritesButtonClicked(final ItemCard itemCard) {
		// Success and failure both reset the item's favorites button, so the adapter redraws it
		// from current state either way.
		FavoritesDataProvider.getInstance().addFavorite(itemCard).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<StatusOnlyJM>() {
			@Override
			public void onSubscribe(@NonNull Disposable d) {
				disposableContainer.add(d);
			}

			@Override
			public void onNext(@NonNull StatusOnlyJM statusOnlyJM) {
				if (itemsListAdapter != null) {
					itemsListAdapter.resetFavoritesButton(itemCard.article);
				}
			}

			@Override
			public void onError(@NonNull Throwable e) {
				CoreUtils.showSnackbar("Что-то пошло не так");
				if (itemsListAdapter != null) {
					itemsListAdapter.resetFavoritesButton(itemCard.article);
				}
			}

			@Override
			public void onComplete() {
			}
		});
	}

	@Override
	public void removeFromFavoritesButtonClicked(final ItemCard itemCard) {
		FavoritesDataProvider.getInstance().removeFavorite(itemCard).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<StatusOnlyJM>() {
			@Override
			public void onSubscribe(@NonNull Disposable d) {
				disposableContainer.add(d);
			}

			@Override
			public void onNext(@NonNull StatusOnlyJM statusOnlyJM) {
				if (itemsListAdapter != null) {
					itemsListAdapter.resetFavoritesButton(itemCard.article);
				}
			}

			@Override
			public void onError(@NonNull Throwable e) {
				CoreUtils.showSnackbar("Что-то пошло не так");
				if (itemsListAdapter != null) {
					itemsListAdapter.resetFavoritesButton(itemCard.article);
				}
			}

			@Override
			public void onComplete() {
			}
		});
	}

	@Override
	public void buyButtonClicked(ItemCard itemCard) {
		if (itemCard.isPreorder()) {
			NavigationActivity.getInstance().showPreorder(itemCard);
		} else {
			addItemToBasket(itemCard);
		}
	}

	@Override
	public void addToCompareButtonClicked(ItemCard itemCard) {
		// Adds the item under the catalog list name, then redraws its compare button.
		CompareManager.getInstance().addToCompare(itemCard, "Catalog");
		itemsListAdapter.resetCompareButton(itemCard.article);
	}

	@Override
	public void openCompareScreenForItem(ItemCard itemCard) {
		CategoryForCompare categoryForCompare = CompareManager.getInstance().getCategoryForArticle(itemCard.article);
		NavigationActivity.getInstance().showCompare(categoryForCompare);
	}

	@Override
	public void userScrolledToBottom() {
	}

	private class NavigationViewResizeHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// msg.obj is a HashMap whose NOTIFICATION_DATA entry holds the resize data; when the
			// navigation view is enlarged the filter drawer is closed if the view still exists.
			NavigationViewResizeNotificationData data = (NavigationViewResizeNotificationData) ((HashMap) msg.obj).get(NotificationCenter.Keys.NOTIFICATION_DATA);
			if (data != null && data.enlarged) {
				if (drawerLayout != null) {
					drawerLayout.closeDrawers();
				}
			}
		}
	}

	private class PriceSortComparatorByIncrease implements Comparator<ItemCard> {

		@Override
		public int compare(ItemCard lhs, ItemCard rhs) {
			// Returns +1 when lhs is cheaper, so cheaper items go later; for prices 100 and 200
			// the order becomes 200, 100.
			return lhs.price.price < rhs.price.price ? +1 : lhs.price.price > rhs.price.price ? -1 : 0;
		}
	}


	private class PriceSortComparatorByDecrease implements Comparator<ItemCard> {

		@Override
		public int compare(ItemCard lhs, ItemCard rhs) {
			// Returns +1 when lhs costs more, giving ascending order; prices 200 and 100 become
			// 100, 200.
			return lhs.price.price > rhs.price.price ? +1 : lhs.price.price < rhs.price.price ? -1 : 0;
		}
	}

	protected void addItemToBasket(final ItemCard itemCard) {
		modificationsDataModel.addItemToBasket(itemCard).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Integer>() {
			@Override
			public void onSubscribe(@NonNull Disposable d) {
				disposableContainer.add(d);
			}

			@Override
			public void onNext(@NonNull Integer integer) {

			}

			@Override
			public void onError(@NonNull Throwable e) {
				// Passes this fragment as the dialog listener, so the dialog's buttons return
				// through positiveButtonClicked and negativeButtonClicked; other errors show their
				// message in a snackbar.
				if (e instanceof UnauthorizedUserException) {
					BasketUtils.showUnauthorizedDialog(((UnauthorizedUserException) e), getFragmentManager(), ModificationsListFragmentPhone.this);
				} else if (e instanceof IncompatibleBasketStateException) {
					BasketUtils.showIncompatibleBasketDialog(((IncompatibleBasketStateException) e), getFragmentManager(), ModificationsListFragmentPhone.this);
				} else {
					CoreUtils.showSnackbar(e.getMessage());
				}
			}

			@Override
			public void onComplete() {

			}
		});
	}

	protected void addItemToNewBasket(final ItemCard itemCard) {
		modificationsDataModel.addItemToNewBasket(itemCard).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Integer>() {
			@Override
			public void onSubscribe(@NonNull Disposable d) {
				disposableContainer.add(d);
			}

			@Override
			public void onNext(@NonNull Integer integer) {
				// Analytics is recorded only after the new basket accepts the item, then the
				// basket screen opens.
				AnalyticsHelper.trackAddToBasket(itemCard, "Список аксессуаров", AnalyticsHelper.TypeOffAddingBasket.ADD_ITEM_TO_BASKET);
				NavigationActivity.getInstance().showBasket();
			}

			@Override
			public void onError(@NonNull Throwable e) {
				CoreUtils.showSnackbar(e.getMessage());
			}

			@Override
			public void onComplete() {

			}
		});
	}

	private void addItemToSendingBuffer(ItemCard itemCard) {
		// Items without a list name are ignored.
		if (itemCard != null && itemCard.listName != null) {
			boolean isContains = false;
			for (ItemCard unsendedItem : unsendedItems) {
				// Duplicates are detected by article plus list name rather than by set equality,
				// so two distinct ItemCard objects for the same article and list are stored once.
				if (unsendedItem.article == itemCard.article && unsendedItem.listName.equals(itemCard.listName)) {
					isContains = true;
					break;
				}
			}
			if (!isContains) {
				if (unsendedItems == null) {
					unsendedItems = new HashSet<>();
				}
				unsendedItems.add(itemCard);
			}
		}
	}

}
