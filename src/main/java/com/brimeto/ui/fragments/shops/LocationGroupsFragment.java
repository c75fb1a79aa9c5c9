/*
 * Shows the list of sale-location groups and lets the user pick one. onViewCreated builds the list
 * and progress bar, installs a LocationGroupsCallback on the SaleLocationManager and requests the
 * groups. The callback fills the adapter and scrolls to the default group. Tapping a row stores
 * the group and asks the manager for its info. When that info arrives, the manager is told to
 * select the stored group. Once the user's location id is reported set, pickup points are
 * requested for the saved group id and the fragment back stack is cleared before the main screen
 * is shown. onDestroyView detaches the callback so later results no longer reach this fragment.
 */
package com.brimeto.ui.fragments.shops;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.UserSettingsManager;
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.data.salelocation.SaleLocationGroup;
import com.brimeto.core.data.support.SaleLocationGroupInfo;
import com.brimeto.core.dataModels.SaleLocationListenerAdapter;
import com.brimeto.core.dataModels.SaleLocationManager;
import com.brimeto.newCore.jsonMirrors.salelocation.PickupLocationAllShortJM;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.CustomListView;
import com.brimeto.ui.customViews.CustomProgressBar;
import com.brimeto.ui.fragments.NavigationFragment;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

public class LocationGroupsFragment extends NavigationFragment implements CustomListView.ScrollCallback, SaleLocationGroupAdapter.GroupSelectionListener {

    private static final String TAG = LocationGroupsFragment.class.getSimpleName();

    private CustomListView listView;
    private SaleLocationGroupAdapter adapter;
    private CustomProgressBar progressBar;

    /**
     * Created in the constructor, so it lives as long as the fragment instance, while its listener
     * is re-attached in every onViewCreated and cleared in onDestroyView.
     */
    private SaleLocationManager presenter;
    private LocationGroupsCallback callback;
    /**
     * Assigned in onGroupSelected and read when the group info arrives, so it holds the last row
     * the user tapped.
     */
    private SaleLocationGroup selectedGroup;

    public LocationGroupsFragment() {
        presenter = new SaleLocationManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.location_groups_fragment, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progressBar = (CustomProgressBar) getSelfLayout().findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.VISIBLE);

        adapter = new SaleLocationGroupAdapter(AppContextHolder.context);
        adapter.setListener(this);

        listView = (CustomListView) getSelfLayout().findViewById(R.id.locationGroup_listView);
        listView.setDelegate(this);
        // The progress bar is registered as the list's empty view, so it is what the user sees
        // while the adapter still has no rows.
        listView.setEmptyView(progressBar);
        listView.setAdapter(adapter);
        listView.setVerticalScrollBarEnabled(false);
        listView.setAreHeadersSticky(true);

        // On phones a title label sits above the list, and its height is passed on so that sticky
        // headers take it into account.
        if (!CoreUtils.isTablet()) {
            TextView titleLabel = (TextView) getSelfLayout().findViewById(R.id.title_label);
            titleLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
            listView.setAdditionalHeightComponentForHeader(titleLabel.getLayoutParams().height);
        }

        CoreUtils.disableOverScroll(listView);

        // Tablets use the top-view navigation bar mode, so back and title come from the in-layout
        // pseudo navbar instead of the overlay bar.
        if (CoreUtils.isTablet())
            setupPseudoNavbar();

        callback = new LocationGroupsCallback();
        presenter.setListener(callback);

        // Requested only after the callback is attached, so the result has a listener to land in.
        presenter.fetchSaleLocationGroups();
    }

    private void setupPseudoNavbar() {
        ImageButton btnBack = (ImageButton) getSelfLayout().findViewById(R.id.pseudo_navbar_back_button);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationActivity.getInstance().goBack();
            }
        });

        TextView title = (TextView) getSelfLayout().findViewById(R.id.pseudo_navbar_title);
        title.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        title.setText("Выберите Ваш регион");
    }


    @Override
    public void onResume() {
        super.onResume();

        trackScreen("Выбор региона");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The cast picks the SaleLocationListener overload of setListener for the null argument,
        // stopping results from reaching views that no longer exist.
        presenter.setListener((SaleLocationManager.SaleLocationListener) null);
        callback = null;
    }

    @Override
    protected NavigationBarMode setNavigationBarMode() {
        return CoreUtils.isTablet() ? NavigationBarMode.TopView : NavigationBarMode.Overlay;
    }

    @Override
    protected View getLeftItem() {
        return CoreUtils.isTablet() ? super.getLeftItem() : buildBackButton();
    }

    @Override
    public void onScrollChanged(CustomListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // Only phones forward scrolling, because only they use the overlay navigation bar that
        // NavigationActivity adjusts.
        if (!CoreUtils.isTablet())
            NavigationActivity.getInstance().onListScrolled(firstVisibleItem, visibleItemCount);
    }

    @Override
    public void onGroupSelected(SaleLocationGroup group) {

        presenter.fetchSaleLocationInfo(group.id);
        selectedGroup = group;
    }

    @Override
    public FragmentActivity getFragmentManager2() {
        return getActivity();
    }

    private class LocationGroupsCallback extends SaleLocationListenerAdapter {

        @Override
        public void locationGroupsFetched(ArrayList<SaleLocationGroup> groups, String defaultGroupId) {

            adapter.updateGroups(groups, defaultGroupId);

            // The index is looked up in the adapter's own list after updateGroups, since list
            // positions follow that list, and null entries in it are skipped.
            ArrayList<SaleLocationGroup> groupList = adapter.getGroups();
            for (int i = 0; i < groupList.size(); i++) {
                SaleLocationGroup tempGroup = groupList.get(i);
                if (tempGroup != null) {
                    if (tempGroup.id.equals(defaultGroupId)) {

                        // A phone resets the adapter and jumps straight to row i. A tablet scrolls
                        // to i + 1, placed 24dp below the top. For example, a default group at
                        // index 3 lands at position 4 on a tablet.
                        if (!CoreUtils.isTablet()) {
                            listView.setAdapter(adapter);
                            listView.setSelection(i);
                        }
                        else
                            listView.setSelectionFromTop(i + 1, CoreUtils.dpToPx(24.0));
                        break;
                    }
                }
            }
        }

        @Override
        public void locationGroupsFetchedWithError(ErrorDescriptor error, ArrayList<ErrorDescriptor> warnings) {

            // A first warning takes precedence over the error. If that warning has no description,
            // no snackbar is shown at all.
            if (warnings != null && !warnings.isEmpty()) {

                ErrorDescriptor warning = warnings.get(0);

                if (warning.errorDescription != null)
                    CoreUtils.showSnackbar(warning.errorDescription);
            } else
                CoreUtils.showSnackbar(error.errorDescription);
        }

        @Override
        public void saleLocationGroupInfoFetched(SaleLocationGroupInfo groupInfo) {

            super.saleLocationGroupInfoFetched(groupInfo);
            // The selection is committed only after the group's info has been fetched, using the
            // group stored by onGroupSelected.
            presenter.selectSaleLocationGroup(selectedGroup);
        }

        @Override
        public void userSaleLocationIdSetted() {

            super.userSaleLocationIdSetted();

            if (presenter != null) {

                // The group id is read back from user settings, not from selectedGroup, so the
                // pickup-point request uses whatever value was persisted.
                String groupId = UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.SALE_LOCATION_GROUP_ID);

                // The request is subscribed on the IO scheduler, and results are delivered on the
                // main thread before handlePickupPoints receives them.
                presenter.getPickupPoints(groupId)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<ArrayList<PickupLocationAllShortJM>>() {
                            @Override
                            public void onSubscribe(Disposable s) {
                            }

                            @Override
                            public void onNext(ArrayList<PickupLocationAllShortJM> pickupLocationAllShortJMArrayList) {
                                handlePickupPoints(pickupLocationAllShortJMArrayList);
                            }

                            @Override
                            public void onError(Throwable t) {
                            }

                            @Override
                            public void onComplete() {
                            }
                        });

                // Return to the first screen on the back stack
                FragmentManager supportFragmentManager = getActivity().getSupportFragmentManager();
                // Flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE, so entry 0 is popped
                // together with everything above it. getBackStackEntryAt(0) requires at least one
                // entry on the stack.
                supportFragmentManager.popBackStack(supportFragmentManager.getBackStackEntryAt(0).getId(), 1);
                NavigationActivity.getInstance().showMainScreen();
            }
        }

        private void handlePickupPoints(ArrayList<PickupLocationAllShortJM> pickupLocationAllShortJMArrayList) {
        }
    }
}
