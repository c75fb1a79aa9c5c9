/*
 * Lists the apps in resolvedApps and routes to the shop with the one picked, after removing itself
 * from the back stack. Picking this app itself either shows the shop in the activity or, when a
 * tablet list fragment is set, asks that fragment for a route from the current location. Picking
 * another app starts that package's route-building action with the coordinates as extras.
 */
package com.brimeto.ui.fragments.shops;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.brimeto.AppContextHolder;
import com.brimeto.core.data.salelocation.SaleLocation;
import com.brimeto.ui.activities.NavigationActivity;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * The choice of app for the route to a shop (ShopDetailFragment's "show on map"): the map apps found on
 * the device, and this app's own map.
 */
public class YandexAppListFragment extends Fragment implements MapAppListAdapter.PackageSelectionListener {

    /**
     * These public fields must be set before the view is created and an app is picked.
     */
    public SaleLocation saleLocation;
    public Location currentLocation;
    public ArrayList<ResolveInfo> resolvedApps;
    public ShopsListFragmentTablet tabletListFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        // Opaque white, so the list hides what lies behind it.
        list.setBackgroundColor(0xFFFFFFFF);
        MapAppListAdapter adapter = new MapAppListAdapter(getActivity(), resolvedApps);
        adapter.setListener(this);
        list.setAdapter(adapter);
        return list;
    }

    @Override
    public void onPackageSelected(String packageName) {
        getFragmentManager().popBackStack();
        if (packageName.equals(AppContextHolder.context.getPackageName())) {
            if (tabletListFragment == null) {
                NavigationActivity.getInstance().showShopPhone(saleLocation);
            } else {
                // This branch needs currentLocation, while the external branch below treats it as
                // optional.
                tabletListFragment.requestRoute(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()),
                        new LatLng(saleLocation.location.latitude, saleLocation.location.longitude));
            }
            return;
        }
        // Builds an explicit intent for the chosen package; if that package has no activity for
        // this action, startActivity throws ActivityNotFoundException.
        Intent intent = new Intent(packageName + ".action.BUILD_ROUTE_ON_MAP");
        intent.setPackage(packageName);
        if (currentLocation != null) {
            intent.putExtra("lat_from", currentLocation.getLatitude());
            intent.putExtra("lon_from", currentLocation.getLongitude());
        }
        intent.putExtra("lat_to", saleLocation.location.latitude);
        intent.putExtra("lon_to", saleLocation.location.longitude);
        startActivity(intent);
    }
}
