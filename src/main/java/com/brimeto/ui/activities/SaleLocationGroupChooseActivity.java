/*
 * Lets the user pick a sale location group from a list and then moves on to NavigationActivity. On
 * creation it asks a SaleLocationManager for the groups, and its callback object fills the list
 * adapter with them. Tapping a group requests that group's info, and when the info arrives the
 * remembered group is selected in the repository. Once the repository reports the user's sale
 * location id as set, pickup points are requested for that id and the launch intent is forwarded
 * to navigation. Fetch errors are shown as a snackbar.
 */
package com.brimeto.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.UserSettingsManager;
import com.brimeto.core.data.salelocation.SaleLocationGroup;
import com.brimeto.core.data.support.SaleLocationGroupInfo;
import com.brimeto.core.dataModels.SaleLocationListenerAdapter;
import com.brimeto.core.dataModels.SaleLocationManager;
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.newCore.jsonMirrors.salelocation.PickupLocationAllShortJM;
import com.brimeto.ui.fragments.shops.SaleLocationGroupAdapter;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;

public class SaleLocationGroupChooseActivity extends BaseActivity implements SaleLocationGroupAdapter.GroupSelectionListener {
    private SaleLocationManager repository = new SaleLocationManager();
    /**
     * One callback instance is reused: onCreate and onResume hand the same object to the
     * repository, and onDestroy sets the listener to null.
     */
    private SaleLocationGroupChooseActivity.LocationGroupsCallback callback = new SaleLocationGroupChooseActivity.LocationGroupsCallback();
    private LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

    /**
     * Remembered in onGroupSelected and read in saleLocationGroupInfoFetched, where it is
     * committed to the repository.
     */
    private SaleLocationGroup selectedGroup;
    private SaleLocationGroupAdapter adapter;
    private ListView listView;

    private static final String TAG = SaleLocationGroupChooseActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sale_location_group_choose_activity);

        adapter = new SaleLocationGroupAdapter(AppContextHolder.context);
        adapter.setListener(this);

        listView = (ListView) findViewById(R.id.sale_location_groups_list);
        listView.setAdapter(adapter);
        CoreUtils.disableOverScroll(listView);

        repository.setListener(callback);

        // The fetch is started only after the listener is set, so the result is delivered to the
        // callback that fills the adapter.
        repository.fetchSaleLocationGroups();
    }

    @Override
    protected void onResume() {
        super.onResume();
        trackScreen2("Выбор региона");
        repository.setListener(callback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        repository.setListener(null);
    }

    @Override
    public void onGroupSelected(SaleLocationGroup group) {
        // Only the info for the tapped group is requested here; the group itself is committed
        // later, when saleLocationGroupInfoFetched runs.
        repository.fetchSaleLocationInfo(group.id);
        selectedGroup = group;
    }

    private void startNavigation() {
        // The launch intent is reused so its action and extras carry over to NavigationActivity; a
        // new empty intent is made only when there is none.
        Intent intent = getIntent();
        if (intent == null) {
            intent = new Intent();
        }
        intent.setClass(AppContextHolder.context, NavigationActivity.class);
        startActivity(intent);
        // Finishing removes the chooser from the back stack, so going back from navigation does
        // not return here.
        finish();
    }

    /**
     * Returns this activity as the host of the group list.
     */
    @Override
    public FragmentActivity getFragmentManager2() {
        return this;
    }


    /**
     * Repository callbacks; extending the listener adapter lets it override only the events this
     * screen reacts to.
     */
    private class LocationGroupsCallback extends SaleLocationListenerAdapter {
        @Override
        public void locationGroupsFetched(ArrayList<SaleLocationGroup> groups, String url) {
            adapter.updateGroups(groups, url);
        }

        @Override
        public void saleLocationGroupInfoFetched(SaleLocationGroupInfo saleLocationGroupInfo) {
            super.saleLocationGroupInfoFetched(saleLocationGroupInfo);
            repository.selectSaleLocationGroup(selectedGroup);
        }

        @Override
        public void locationGroupsFetchedWithError(ErrorDescriptor error, ArrayList<ErrorDescriptor> errors) {
            // Message precedence: the first entry of the errors list, then the single error's
            // description, then a fixed fallback text.
            if (errors != null && !errors.isEmpty()) {
                CoreUtils.showSnackbar(errors.get(0).errorDescription);
            } else {
                if (error != null) {
                    CoreUtils.showSnackbar(error.errorDescription);
                } else {
                    CoreUtils.showSnackbar("Что-то пошло не так");
                }
            }
        }

        @Override
        public void userSaleLocationIdSetted() {
            // pre-load data
            if (repository != null) {
                // The group id is read back from user settings, where it is stored before this
                // callback fires, and keys the pickup point request.
                String sl = UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.SALE_LOCATION_GROUP_ID);
                CoreUtils.logDebug(TAG, "GroupId is " + sl);
                // Results are observed on the main thread, but navigation does not wait for them:
                // startNavigation runs right after subscribing.
                repository.getPickupPoints(sl).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<ArrayList<PickupLocationAllShortJM>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(ArrayList<PickupLocationAllShortJM> pickupLocationAllShortJMS) {

                        onPickupLocationsLoaded(pickupLocationAllShortJMS);
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {

                    }

                    public void onPickupLocationsLoaded(ArrayList<PickupLocationAllShortJM> pickupLocationAllShortJMS) {
                    }
                });

                startNavigation();
            } else {
                startNavigation();
            }
        }
    }
}
