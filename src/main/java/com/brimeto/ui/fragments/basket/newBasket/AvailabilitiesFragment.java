/*
 * Screen that lists the services, warranties and gifts a producer offers and adds the one the user
 * taps. The AvailabilitiesPresenter holds a weak reference to the producer passed through
 * setProducer. setProducer must be called before onViewCreated, because observePresenterState asks
 * the presenter for its data snapshot there. Emissions arrive on the main thread, and showState
 * switches among the progress, empty, error and list views while feeding the adapter. A tap comes
 * back through onLineClick and goes to presenter.produceLine. On success the screen navigates
 * back; a MultiChannelException instead opens a dialog and resets the provider's multichannel
 * flags.
 */
package com.brimeto.ui.fragments.basket.newBasket;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.BasketUtils;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.newCore.dataTransferObjects.BasketLineDTO;
import com.brimeto.newCore.exceptions.MultiChannelException;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.CustomLinearLayoutManager;
import com.brimeto.ui.customViews.StandardButton;
import com.brimeto.ui.fragments.CustomDialogFragment;
import com.brimeto.ui.fragments.EmptyDialogListener;
import com.brimeto.ui.fragments.NavigationFragment;
import com.brimeto.ui.fragments.basket.ApplicationErrorView;
import com.brimeto.ui.fragments.basket.BasketLineView;
import com.brimeto.ui.fragments.basket.newBasket.model.AvailabilitiesData;

import io.reactivex.Observer;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

public class AvailabilitiesFragment extends NavigationFragment implements BasketLineView.BasketLineDelegate {

    /**
     * Created in the constructor, so it exists before setProducer and before any view callback.
     */
    private AvailabilitiesPresenter presenter;

    private FrameLayout progressBarContainer;
    private RelativeLayout emptyStateContainer;
    private ApplicationErrorView errorView;
    private RecyclerView itemsList;
    private AvailabilitiesAdapter adapter;
    /**
     * Built lazily on the first multichannel error and reused for later dialogs.
     */
    private AvailabilitiesDialogListener dialogListener;

    public AvailabilitiesFragment() {
        presenter = new AvailabilitiesPresenter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.availabilities_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only tablets wire the layout's own back button and title. The navigation-bar hooks
        // further down return a back button and title for the bar mode chosen by
        // setNavigationBarMode.
        if (CoreUtils.isTablet()) {
            // adding navbar
            setupNavBar();
        }

        // The init calls fill the view fields that showState uses. They must run before
        // observePresenterState, whose onSubscribe already touches those fields.
        initProgressBar();
        initEmptyState();
        initErrorView();
        initItemsList();
        observePresenterState();
    }

    private void setupNavBar() {
        ImageButton backBtn = (ImageButton) getSelfLayout().findViewById(R.id.pseudo_navbar_back_button);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NavigationActivity.getInstance().goBack();
            }
        });
        TextView title = (TextView) getSelfLayout().findViewById(R.id.pseudo_navbar_title);
        title.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        // The title comes from the producer when one is set, otherwise from the presenter's
        // default.
        title.setText(presenter.getTitle());
    }

    private void initProgressBar() {
        progressBarContainer = (FrameLayout) getSelfLayout().findViewById(R.id.availabilities_fragment_progress_bar_container);
    }

    private void initEmptyState() {
        // Only the typeface of the empty-state title and button is set here.
        emptyStateContainer = (RelativeLayout) getSelfLayout().findViewById(R.id.availabilities_fragment_empty_state_container);

        TextView titleView = (TextView) getSelfLayout().findViewById(R.id.availabilities_fragment_empty_state_title);
        titleView.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        StandardButton goBackButton = (StandardButton) getSelfLayout().findViewById(R.id.availabilities_fragment_go_back_button);
        goBackButton.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
    }

    private void initErrorView() {
        errorView = (ApplicationErrorView) getSelfLayout().findViewById(R.id.availabilities_fragment_error_view);
    }

    private void initItemsList() {
        adapter = new AvailabilitiesAdapter();
        // The fragment is the adapter's delegate, so line taps come back to onLineClick.
        adapter.setDelegate(this);

        CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(AppContextHolder.context);
        itemsList = (RecyclerView) getSelfLayout().findViewById(R.id.availabilities_fragment_items_list);
        itemsList.setLayoutManager(layoutManager);
        itemsList.setAdapter(adapter);

        CoreUtils.disableOverScroll(itemsList);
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

    @Override
    protected View getCenterItem() {
        return buildTextView(presenter.getTitle());
    }

    @Override
    protected View getRightItem() {
        return null;
    }

    @Override
    protected View getSecondRightItem() {
        return null;
    }

    @Override
    public void onLineClick(BasketLineDTO line) {
        // produceLine returns a Single. observeOn moves its result to the main thread before the
        // observer navigates or shows errors.
        presenter.produceLine(line)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this.<Object>createResultObserver());
    }

    public void setProducer(AvailabilitiesPresenter.AvailabilitiesProducer producer) {
        presenter.setProducer(producer);
    }

    private void observePresenterState() {
        // observeData builds its snapshot at the moment it is called here, so the producer must
        // already be set. onSubscribe shows progress first, and the single emission then selects
        // NOT_EMPTY or EMPTY.
        presenter.observeData()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<AvailabilitiesData>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        showState(State.IN_PROGRESS, null);
                    }

                    @Override
                    public void onNext(AvailabilitiesData data) {
                        if (!data.isEmpty()) {
                            showState(State.NOT_EMPTY, data);
                        } else {
                            showState(State.EMPTY, data);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The message is set before showState because showState hides the error
                        // view for every state except ERROR.
                        showError(e.getMessage());
                        showState(State.ERROR, null);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    private void showState(State state, AvailabilitiesData data) {
        // Every non-error state hides any error message shown earlier.
        if (!state.equals(State.ERROR)) {
            hideError();
        }
        updateProgressVisibility(state);
        updateEmptyVisibility(state);
        updateAdapter(state, data);
    }

    private void updateProgressVisibility(State state) {
        switch (state) {
            case IN_PROGRESS:
                progressBarContainer.setVisibility(View.VISIBLE);
                break;
            case ERROR:
            case EMPTY:
                progressBarContainer.setVisibility(View.GONE);
                break;
            case NOT_EMPTY:
                progressBarContainer.setVisibility(View.GONE);
                break;
        }
    }

    private void updateEmptyVisibility(State state) {
        switch (state) {
            case IN_PROGRESS:
                emptyStateContainer.setVisibility(View.GONE);
                break;
            // An error also shows the empty-state container, so the error view and the empty
            // message appear together.
            case ERROR:
            case EMPTY:
                emptyStateContainer.setVisibility(View.VISIBLE);
                break;
            case NOT_EMPTY:
                emptyStateContainer.setVisibility(View.GONE);
                break;
        }
    }

    private void updateAdapter(State state, AvailabilitiesData data) {
        // The adapter receives null for IN_PROGRESS and ERROR, which clears the list, and the
        // emitted snapshot for EMPTY and NOT_EMPTY.
        adapter.setData(data);
    }

    private void showError(String message) {
        errorView.setText(message);
        errorView.setVisibility(View.VISIBLE);
    }

    private void hideError() {
        errorView.setVisibility(View.GONE);
    }

    /**
     * Create result observer to process the response.
     *
     * @param <T> type of result object
     * @return single observer
     */
    private <T> SingleObserver<T> createResultObserver() {
        return new SingleObserver<T>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onSuccess(T t) {
                // A successful add request closes the screen.
                NavigationActivity.getInstance().goBack();
            }

            @Override
            public void onError(Throwable e) {
                // A MultiChannelException hides the activity's progress overlay. When
                // getFragmentManager returns a manager, the handler shows the multichannel dialog
                // with a newly built exception, resets the provider flags through the presenter,
                // and returns. Other errors, and this one when no fragment manager is available,
                // fall through to the inline error view.
                if (e instanceof MultiChannelException) {
                    NavigationActivity.getInstance().hideProgressOverlay();

                    MultiChannelException multiChannelException = new MultiChannelException();

                    if (getFragmentManager() != null) {
                        if (dialogListener == null) {
                            dialogListener = new AvailabilitiesDialogListener();
                        }
                        BasketUtils.showMultiChannelDialog(multiChannelException, getFragmentManager(), dialogListener, null);

                        if (presenter != null) {
                            presenter.clearProviderState();
                        }
                        return;
                    }
                }

                showError(e.getMessage());
            }
        };
    }

    /**
     * Listener for the multichannel error dialog; navigates back when "Ок" is confirmed.
     */
    private class AvailabilitiesDialogListener extends EmptyDialogListener {
        @Override
        public void positiveButtonClicked(CustomDialogFragment dialog) {
            dialog.dismiss();
            // Only a positive button whose text equals this literal navigates back; any other
            // positive button just dismisses the dialog.
            if ("Ок".equals(dialog.getPositiveButtonText())) {
                try {
                    NavigationActivity.getInstance().goBack();
                } catch (Exception e) {
                }
            }
        }

        @Override
        public void negativeButtonClicked(CustomDialogFragment dialog) {
            dialog.dismiss();
        }
    }

    /**
     * Display states for showState; each one sets the progress, empty-state and list visibility
     * together.
     */
    private enum State {
        IN_PROGRESS,
        ERROR,
        EMPTY,
        NOT_EMPTY
    }
}
