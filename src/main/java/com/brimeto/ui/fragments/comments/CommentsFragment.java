/*
 * Shows an item's comments with a rating header, a paged list and a drawer for sorting and
 * filtering. Pages come from the CommentsQuery observables on a background thread, are delivered
 * on the main thread, and are appended to the CommentsAdapter, which asks for further pages
 * through loadPage(int). Sorting reloads and shows at once, while filtering is two-step:
 * onFiltersApplied fetches into lastComments without showing it, and onApplyClicked then replaces
 * the list with it. Tablets use their own navbar and a START drawer; phones use the navigation
 * bar's filter button and an END drawer.
 */
package com.brimeto.ui.fragments.comments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.BasketUtils;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.newCore.jsonMirrors.StatusOnlyJM;
import com.brimeto.newCore.jsonMirrors.item.CommentsJM;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.CustomLinearLayoutManager;
import com.brimeto.ui.customViews.StandardButton;
import com.brimeto.ui.customViews.StarRatingView;
import com.brimeto.ui.fragments.NavigationFragment;
import com.brimeto.ui.fragments.comments.commentFilters.SortFiltersBaseLayout;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

/**
 * Acts both as the adapter's paging and voting listener and as the filter layout's delegate, so
 * the list, the drawer and the loads all go through this one class.
 */
public class CommentsFragment extends NavigationFragment implements CommentsAdapter.PagingListener, SortFiltersBaseLayout.SortFiltersDelegate {

    private static final String TAG = CommentsFragment.class.getSimpleName();
    private ItemCard itemCard;
    private CommentsAdapter adapter;

    private TextView ratingCountView;
    private TextView ratingCountLabelView;
    private StarRatingView ratingView;

    private ImageView navLeftButton;
    private ImageView filterButton;

    private DrawerLayout drawerLayout;
    private SortFiltersBaseLayout filtersView;

    private int backgroundColor = Color.parseColor("#fafafa");

    /**
     * Sort selection sent with every request, paired with sortType, which starts as DESC;
     * reloadComments and onSortChanged overwrite both.
     */
    private CommentsDataProvider.SortType currentSortType;
    private CommentsDataProvider.SortType sortType = CommentsDataProvider.SortType.DESC;

    private ProgressBar progressBar;

    /**
     * Filter criteria passed unchanged to every load; both stay null until onFiltersApplied first
     * runs.
     */
    private ArrayList<String> filterKeys;
    private ArrayList<Integer> filterIds;

    /**
     * Latest result of loadPage, kept so onApplyClicked can show a filter result fetched earlier
     * and showComments can read the filtered total from it.
     */
    private CommentsJM lastComments;


    /**
     * Holds the selected sort between loads; the constructor reads it and reloadComments writes it
     * back.
     */
    private CommentsQuery commentsRepository = new CommentsQuery();

    /**
     * Collects every page-load subscription so onDestroyView can drop them all before the views
     * they touch are gone.
     */
    private final CompositeDisposable pageLoads = new CompositeDisposable();

    /**
     * Starts from whatever sort the repository currently holds rather than a fixed default.
     */
    public CommentsFragment() {
        currentSortType = commentsRepository.getSortType();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.comments_fragment, container, false);
    }

    /**
     * Setup order matters: setupDrawer must assign filtersView and progressBar must be found
     * before loadPage, because the load's onSubscribe and showComments use both. Nothing loads
     * unless setItemCard ran before the view was created.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (CoreUtils.isTablet())
            setupNavbar();
        setupRatingView();
        setupAddCommentButton();
        setupCommentsList();
        setupDrawer();

        progressBar = (ProgressBar) getSelfLayout().findViewById(R.id.commentsProgressBar);
        progressBar.setIndeterminateDrawable(ContextCompat.getDrawable(AppContextHolder.context, R.drawable.ping_progress_indicator_rotate));

        loadPage(1, currentSortType, this.sortType, true);
    }

    @Override
    public void onDestroyView() {
        // clear() disposes pending loads, so no callback reaches progressBar or the adapter after
        // the view is destroyed, while the container stays usable if the view is recreated.
        pageLoads.clear();
        super.onDestroyView();
    }

    /**
     * Only called on tablets, where this fragment draws its own popover navbar; navLeftButton is
     * only assigned here.
     */
    private void setupNavbar() {
        navLeftButton = (ImageView) getSelfLayout().findViewById(R.id.popover_navbar_left_button);
        navLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The START drawer is the tablet filter drawer; the button's activated state is
                // set here and also by the drawer listener, so swipes keep it in step.
                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    navLeftButton.setActivated(false);
                    drawerLayout.closeDrawer(Gravity.START);
                } else {
                    navLeftButton.setActivated(true);
                    drawerLayout.openDrawer(Gravity.START);
                }
            }
        });

        TextView titleView = (TextView) getSelfLayout().findViewById(R.id.popover_navbar_title);
        titleView.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        titleView.setText("Отзывы");
        StandardButton shareButton = (StandardButton) getSelfLayout().findViewById(R.id.popover_navbar_right_button);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The drawer is closed before the popover itself is closed.
                if (drawerLayout.isDrawerOpen(Gravity.START))
                    drawerLayout.closeDrawer(Gravity.START);

                NavigationActivity.getInstance().closeTabletPopover();
            }
        });
    }

    /**
     * Tablets get a larger star size; the stars are drawn without their own text because the count
     * and label views show it.
     */
    private void setupRatingView() {
        ratingView = (StarRatingView) getSelfLayout().findViewById(R.id.header_rating_view);
        ratingView.setTextStyle(StarRatingView.TextStyle.Short);
        if (CoreUtils.isTablet())
            ratingView.setSizeStyle(StarRatingView.SizeStyle.VeryBig);
        else
            ratingView.setSizeStyle(StarRatingView.SizeStyle.Big);
        ratingView.setRowStyle(StarRatingView.RowStyle.Single);
        ratingView.setNeedDrawText(false);

        setupRatingCountView();
        setupRatingCountLabel();
        updateRatingBar();
    }

    private void setupRatingCountView() {
        ratingCountView = (TextView) getSelfLayout().findViewById(R.id.header_rating_count);
        ratingCountView.setTypeface(FontManager.loadTypeface(FontManager.Font.Medium));
        updateRatingCount();
    }

    /**
     * Leaves the view's layout text in place when there is no card or no rating.
     */
    private void updateRatingCount() {

        if (itemCard != null && itemCard.rating != null)
            ratingCountView.setText(CoreUtils.formatFloat(itemCard.rating.stars));

    }

    private void setupRatingCountLabel() {
        ratingCountLabelView = (TextView) getSelfLayout().findViewById(R.id.header_rating_count_label);
        ratingCountLabelView.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        updateRatingCountLabel();

    }

    /**
     * Produces a two-line label, the fixed prefix above the formatted comments count.
     */
    private void updateRatingCountLabel() {
        if (itemCard != null && itemCard.rating != null)
            ratingCountLabelView.setText("на основании \n" + BasketUtils.formatReviewCount(itemCard.rating.commentsCount));
    }

    /**
     * Wires the drawer open and closed events to whichever toggle button the device uses: the
     * navbar left button on tablets, the filter button on phones. On phones this relies on
     * getRightItem having built filterButton.
     */
    private void setupDrawer() {
        drawerLayout = (DrawerLayout) getSelfLayout().findViewById(R.id.commentsDrawerLayout);
        drawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                if (CoreUtils.isTablet())
                    navLeftButton.setActivated(true);
                else
                    filterButton.setActivated(true);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                if (CoreUtils.isTablet())
                    navLeftButton.setActivated(false);
                else
                    filterButton.setActivated(false);
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
        // Registers this fragment as the delegate that receives onSortChanged, onFiltersApplied
        // and onApplyClicked.
        filtersView = (SortFiltersBaseLayout) getSelfLayout().findViewById(R.id.commentsFilters);
        filtersView.setDelegate(this);
    }

    private void setupAddCommentButton() {
        TextView addCommentButton = (TextView) getSelfLayout().findViewById(R.id.add_comment_button);
        addCommentButton.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        addCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the current card, possibly null, and whether the device is a tablet.
                NavigationActivity.getInstance().showAddComment(itemCard, CoreUtils.isTablet());
            }
        });
    }

    /**
     * Reloads from page 1 with a new sort and the current filters and shows the result directly.
     * It bails out before setup (no adapter) or without a card. The sort is saved to the
     * repository so the constructor of a fragment sharing it would start from it.
     */
    private void reloadComments(CommentsDataProvider.SortType selectedSort, CommentsDataProvider.SortType sortOrder) {
        if (itemCard == null || adapter == null) return;
        progressBar.setVisibility(View.VISIBLE);
        currentSortType = selectedSort;
        this.sortType = sortOrder;
        commentsRepository.setSortType(selectedSort);
        // The list is emptied before the request, so the new first page is appended to an empty
        // adapter instead of after old rows.
        adapter.clear();
        commentsRepository.loadComments(itemCard.article, 1, 15, selectedSort, sortOrder, filterKeys, filterIds)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<CommentsJM>() {
            @Override
            public void onError(Throwable e) {
                CoreUtils.showSnackbar(e.getMessage());
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onComplete() {

            }

            // The subscription is tracked for onDestroyView, and the filter apply button shows
            // progress until handleComments re-enables it.
            @Override
            public void onSubscribe(Disposable d) {
                pageLoads.add(d);
                filtersView.showApplyProgress();
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onNext(CommentsJM jm) {
                handleComments(jm);
            }

            // Unlike loadPage, this does not update lastComments, so the total in showComments
            // still comes from the last loadPage result when that had stats.
            public void handleComments(CommentsJM jm) {
                showComments(jm);
                filtersView.enableApplyButton();
                if(jm != null && jm.stats != null)
                    filtersView.setData(jm.stats);
            }
        });
    }

    /**
     * Sets up the vertical list; the adapter calls back into loadPage(int) and the vote methods
     * through the listener set here.
     */
    private void setupCommentsList() {
        CustomLinearLayoutManager commentsLayoutManager = new CustomLinearLayoutManager(AppContextHolder.context);
        commentsLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        adapter = new CommentsAdapter();
        adapter.setListener(this);
        // Must match the page size of 15 used in both loadComments calls, or the adapter's paging
        // would not line up with what the server returns.
        adapter.setPageSize(15);
        RecyclerView commentsList = (RecyclerView) getSelfLayout().findViewById(R.id.comments_list);
        commentsList.setLayoutManager(commentsLayoutManager);
        commentsList.setAdapter(adapter);
        CoreUtils.disableOverScroll(commentsList);
    }

    /**
     * Closes whichever drawer this device uses, START on tablets and END on phones, and returns
     * true only if it was open.
     */
    public boolean closeDrawerIfOpen() {
        boolean closed = false;

        int currentDrawerGravity = Gravity.START;
        if (!CoreUtils.isTablet())
            currentDrawerGravity = Gravity.END;

        if (drawerLayout.isDrawerOpen(currentDrawerGravity)) {
            drawerLayout.closeDrawer(currentDrawerGravity);
            closed = true;
        }

        return closed;
    }


    @Override
    public void onResume() {
        super.onResume();
        String title = "Отзывы";
        // The item title is appended only when brand and title are both present, so the tracked
        // name is either the plain screen title or that title plus " | " and the built item title.
        if (itemCard != null && itemCard.info != null && itemCard.info.brandTitle != null && itemCard.info.title != null) {
            title = title + " | " + itemCard.buildTitle();
        }
        trackScreen(title);
    }

    @Override
    protected NavigationBarMode setNavigationBarMode() {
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

    /**
     * Phone-only filter toggle for the END drawer; it is stored in filterButton so the drawer
     * listener can update its activated state.
     */
    @Override
    protected View getRightItem() {
        filterButton = (ImageView) buildFilterButton();
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (drawerLayout.isDrawerOpen(Gravity.END)) {
                    filterButton.setActivated(false);
                    drawerLayout.closeDrawer(Gravity.END);
                } else {
                    filterButton.setActivated(true);
                    drawerLayout.openDrawer(Gravity.END);
                }
            }
        });
        return filterButton;
    }

    @Override
    protected View getSecondRightItem() {
        return null;
    }

    @Override
    protected View getCenterItem() {
        return buildTextView("Отзывы");
    }


    /**
     * Sends a like and, on success, tells the adapter to record an UP vote for that comment; on
     * error the comment is highlighted with the message.
     */
    @Override
    public void onLikeRequested(String _commentId) {
        final String commentId = _commentId;
        commentsRepository.likeComment(_commentId).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<StatusOnlyJM>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(StatusOnlyJM jm) {
                handleStatus(jm);
            }

            // The status body is not inspected: any onNext counts as success.
            public void handleStatus(StatusOnlyJM jm) {
                updateVote(commentId, CommentsDataProvider.VoteType.UP);
            }

            @Override
            public void onError(Throwable e) {
                showVoteError(commentId, e.getLocalizedMessage());
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Same flow as onLikeRequested but records a DOWN vote.
     */
    @Override
    public void onDislikeRequested(String _commentId) {
        final String commentId = _commentId;
        commentsRepository.dislikeComment(_commentId).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<StatusOnlyJM>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(StatusOnlyJM jm) {
                handleStatus(jm);
            }

            public void handleStatus(StatusOnlyJM jm) {
                updateVote(commentId, CommentsDataProvider.VoteType.DOWN);
            }

            @Override
            public void onError(Throwable e) {
                showVoteError(commentId, e.getLocalizedMessage());
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Paging callback from the adapter: fetches the given page with the current sort, order and
     * filters and appends it.
     */
    @Override
    public void loadPage(int page) {
        loadPage(page, currentSortType, this.sortType, true);
    }

    /**
     * Both vote outcomes go to the adapter by comment id, which locates and redraws the row.
     */
    private void updateVote(String commentId, CommentsDataProvider.VoteType voteType) {
        adapter.refreshAfterVote(commentId, voteType);
    }

    private void showVoteError(String commentId, String message) {
        adapter.highlightComment(commentId, message);
    }

    /**
     * Must be called before the view is created; the rating header and the first load read
     * itemCard only during onViewCreated.
     */
    public void setItemCard(ItemCard itemCard) {
        this.itemCard = itemCard;
    }

    /**
     * Missing cards or ratings and negative stars all give 0, e.g. stars -1 shows an empty bar and
     * 4.5 shows 4.5.
     */
    private void updateRatingBar() {

        float stars = 0f;
        int commentsCount = 0;
        if (itemCard != null && itemCard.rating != null && itemCard.rating.stars >= 0)
            stars = itemCard.rating.stars;
        ratingView.setCurrentRating(stars);

        if (itemCard != null && itemCard.rating != null && itemCard.rating.commentsCount >= 0)
            commentsCount = itemCard.rating.commentsCount;
    }

    /**
     * Fetches one page; with showResult false the result is only stored in lastComments and pushed
     * to the filter stats, which is how the filter preview works. Every successful call replaces
     * lastComments, so it always holds the most recent page.
     */
    private void loadPage(final int pageNumber, CommentsDataProvider.SortType selectedSort, final CommentsDataProvider.SortType sort, final boolean showResult) {
        if (itemCard == null) return;
        int id = itemCard.article;
        commentsRepository.loadComments(id, pageNumber, 15, selectedSort, sort, filterKeys, filterIds)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io()).subscribe(new Observer<CommentsJM>() {

            @Override
            public void onSubscribe(Disposable d) {
                pageLoads.add(d);
                filtersView.showApplyProgress();
            }

            @Override
            public void onNext(CommentsJM jm) {
                handleComments(jm);
            }

            // Runs on the main thread; stats from each response refresh the filter layout so its
            // counts match the current query.
            public void handleComments(CommentsJM jm) {
                lastComments = jm;
                if (showResult)
                    showComments(jm);
                filtersView.enableApplyButton();
                if(jm != null && jm.stats != null)
                    filtersView.setData(jm.stats);
            }

            // A failed load still re-enables the apply button, so the filter layout is not left
            // stuck in its progress state.
            @Override
            public void onError(Throwable e) {
                CoreUtils.showSnackbar("Что-то пошло не так");
                filtersView.enableApplyButton();
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Appends one page to the adapter. The progress bar is hidden first so an empty or failed
     * result still clears the spinner.
     */
    public void showComments(CommentsJM jm) {
        progressBar.setVisibility(View.GONE);
        // A card without a rating also skips the list, even when comments arrived.
        if (itemCard == null || itemCard.rating == null || jm == null || jm.listComment == null || jm.listComment.size() == 0)
            return;
        // The total passed to the adapter is read from lastComments, or from jm when lastComments
        // has no stats; with no stats at all it is 0, so no further page is asked for. An empty or
        // missing list hides the progress bar and returns before anything is appended.
        CommentsJM totals = (lastComments != null && lastComments.stats != null && lastComments.stats.filteredComments != null) ? lastComments : jm;
        // For example, if lastComments reports 42 filtered comments and jm holds page 2 with 15
        // rows, those 15 are appended with a total of 42.
        int count = (totals.stats != null && totals.stats.filteredComments != null) ? totals.stats.filteredComments.count : 0;
        adapter.appendComments(jm.listComment, count);
    }

    /**
     * Closes the device's drawer first, then reloads from page 1 so the new sort shows at once.
     */
    @Override
    public void onSortChanged(CommentsDataProvider.SortType selectedSort, CommentsDataProvider.SortType sort) {
        if (CoreUtils.isTablet())
            drawerLayout.closeDrawer(Gravity.START);
        else
            drawerLayout.closeDrawer(Gravity.END);
        this.sortType = sort;
        reloadComments(selectedSort, sort);
    }

    /**
     * Stores the new filter keys and rate ids and fetches page 1 without showing it; the list
     * changes only when onApplyClicked later shows lastComments.
     */
    @Override
    public void onFiltersApplied(ArrayList<String> keys, ArrayList<Integer> rates) {
        filterKeys = keys;
        filterIds = rates;
        loadPage(1, currentSortType, this.sortType, false);
    }

    /**
     * Replaces the list with the stored filter result. If no load has succeeded yet, lastComments
     * is null and showComments leaves the list empty.
     */
    @Override
    public void onApplyClicked() {
        if (CoreUtils.isTablet())
            drawerLayout.closeDrawer(Gravity.START);
        else
            drawerLayout.closeDrawer(Gravity.END);
        // Clearing first means the stored page becomes the new first page rather than being
        // appended after the old rows.
        adapter.clear();
        showComments(lastComments);
    }
}
