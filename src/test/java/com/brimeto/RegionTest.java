package com.brimeto;

import android.support.v4.app.Fragment;
import android.view.View;

import com.brimeto.core.UserSettingsManager;
import com.brimeto.ui.customViews.CustomListView;
import com.brimeto.ui.fragments.profile.ProfileFragment;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import static com.brimeto.AccountFlow.*;

/** The region changed from the profile. */
@RunWith(AppTestRunner.class)
public class RegionTest {

    @Before
    public void start() throws Exception {
        AccountFlow.start();
    }

    @Test
    public void changeRegion() throws Exception {
        boolean fromMoscow = "Москва".equals(regionName());
        ProfileFragment profile = openProfile();
        click(profile, R.id.sale_location_button);
        Fragment groups = await(() -> top("LocationGroupsFragment"));
        CustomListView list = find(groups, R.id.locationGroup_listView);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        View row = list.getAdapter().getView(fromMoscow ? 1 : 0, null, list.getWrappedList());
        row.performClick();
        clickText("Да");
        await(() -> (fromMoscow ? "Санкт-Петербург" : "Москва").equals(regionName()));
        await(() -> top("MainScreenFragment"));
        nav().showShops();
        Fragment shops = await(() -> top("ShopsListFragmentPhone") || top("ShopsListFragmentTablet"));
        StickyListHeadersListView shopList = find(shops, R.id.shops_list_view);
        await(() -> shopList.getAdapter() != null && shopList.getAdapter().getCount() == (fromMoscow ? 1 : 2));
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp-land")
    public void tabletChangeRegion() throws Exception {
        changeRegion();
    }

    private static String regionName() {
        return UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.LOCATION_NAME);
    }
}
