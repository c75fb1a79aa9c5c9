/*
 * Walks the shop screens after AccountFlow.start: the region's shops in the list and as map
 * markers, a shop's detail, and the route it opens. On phones the list and the map sit in one
 * fragment, switched by the navigation view's first image button, and the route appears in a new
 * list fragment. The tablet test finds the map beside the list, reaches the detail through shown,
 * and expects the route on that same map.
 */
package com.brimeto;

import android.support.v4.app.Fragment;

import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.CustomListView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import static com.brimeto.AccountFlow.*;
import static org.junit.Assert.assertTrue;

/** The region's shops listed and on the map, and a route to one. */
@RunWith(AppTestRunner.class)
public class ShopsTest {

    @Before
    public void start() throws Exception {
        AccountFlow.start();
    }

    @Test
    public void shopsShowOnTheMapWithARoute() throws Exception {
        nav().showShops();
        Fragment shops = await(() -> top("ShopsListFragmentPhone"));
        CustomListView list = find(shops, R.id.shops_list_view);
        // The starting region has two shops, each expected below as one marker.
        await(() -> list.getAdapter().getCount() == 2);
        assertTrue(firstImageButton(nav().navigationView).performClick());
        GoogleMap map = AccountFlow.<MapView>find(shops, R.id.mapView).getMap();
        await(() -> map.getMarkers().size() == 2);

        list.getAdapter().getView(0, null, list.getWrappedList()).performClick();
        Fragment detail = await(() -> top("ShopDetailFragment"));
        click(detail, R.id.show_on_map);
        // A fresh list fragment of the same class, told apart from the first by identity, holds
        // the route.
        Fragment route = await(() -> top("ShopsListFragmentPhone") && NavigationActivity.getCurrentFragment() != shops);
        GoogleMap routeMap = AccountFlow.<MapView>find(route, R.id.mapView).getMap();
        // One polyline is the route, and at least one marker must be shown with it.
        await(() -> routeMap.getPolylines().size() == 1 && !routeMap.getMarkers().isEmpty());
    }

    @Test
    public void aCityWithOneShopShowsItOnTheMap() throws Exception {
        click(openProfile(), R.id.sale_location_button);
        Fragment groups = await(() -> top("LocationGroupsFragment"));
        CustomListView groupList = find(groups, R.id.locationGroup_listView);
        await(() -> groupList.getAdapter() != null && groupList.getAdapter().getCount() == 2);
        // Row 1 is the region with a single shop, confirmed with Да before the main screen
        // returns.
        groupList.getAdapter().getView(1, null, groupList.getWrappedList()).performClick();
        clickText("Да");
        await(() -> top("MainScreenFragment"));

        nav().showShops();
        Fragment shops = await(() -> top("ShopsListFragmentPhone"));
        CustomListView list = find(shops, R.id.shops_list_view);
        await(() -> list.getAdapter().getCount() == 1);
        assertTrue(firstImageButton(nav().navigationView).performClick());
        GoogleMap map = AccountFlow.<MapView>find(shops, R.id.mapView).getMap();
        await(() -> map.getMarkers().size() == 1);
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp-land")
    public void tabletShopsShowOnTheMapWithARoute() throws Exception {
        nav().showShops();
        Fragment shops = await(() -> top("ShopsListFragmentTablet"));
        StickyListHeadersListView list = find(shops, R.id.shops_list_view);
        await(() -> list.getAdapter().getCount() == 2);
        GoogleMap map = AccountFlow.<MapView>find(shops, R.id.mapView).getMap();
        await(() -> map.getMarkers().size() == 2);

        list.getAdapter().getView(0, null, list.getWrappedList()).performClick();
        // On a tablet the detail is looked up among the shown fragments rather than as the top
        // one.
        await(() -> shown("ShopDetailFragment") != null);
        click(shown("ShopDetailFragment"), R.id.show_on_map);
        await(() -> map.getPolylines().size() == 1);
    }

    /**
     * Returns the first fragment in the manager with this simple class name and a created view, or
     * null if there is none.
     */
    private static Fragment shown(String simpleName) {
        for (Fragment f : fragments(nav().getSupportFragmentManager())) {
            if (f.getClass().getSimpleName().equals(simpleName) && f.getView() != null) {
                return f;
            }
        }
        return null;
    }
}
