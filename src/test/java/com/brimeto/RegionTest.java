/*
 * Covers the region setting: choosing another region from the profile and seeing the shop list
 * follow it, and the daily prompt raised when the device's position and the stored region differ.
 * Both tests read the stored region name first and pick the opposite region, so they work
 * whichever region the run starts in.
 */
package com.brimeto;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;

import com.brimeto.core.UserSettingsManager;
import com.brimeto.ui.fragments.CustomDialogFragment;
import com.brimeto.ui.customViews.CustomListView;
import com.brimeto.ui.fragments.profile.ProfileFragment;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.util.concurrent.TimeUnit;

import static com.brimeto.AccountFlow.*;
import static org.junit.Assert.assertNull;

/** The region changed from the profile, and the daily check that asks for it when the device is in another region. */
@RunWith(AppTestRunner.class)
public class RegionTest {

    @Before
    public void start() throws Exception {
        AccountFlow.start();
    }

    @Test
    public void changeRegion() throws Exception {
        // The target depends on this: from Москва the test picks row 1 and expects Санкт-Петербург
        // with one shop, otherwise row 0, Москва, with two shops.
        boolean fromMoscow = "Москва".equals(regionName());
        ProfileFragment profile = openProfile();
        click(profile, R.id.sale_location_button);
        Fragment groups = await(() -> top("LocationGroupsFragment"));
        CustomListView list = find(groups, R.id.locationGroup_listView);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // The row is built by the adapter with the wrapped list as parent and clicked directly,
        // then the change is confirmed with Да.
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

    @Test
    public void regionMismatchAskedEveryDay() throws Exception {
        boolean fromMoscow = "Москва".equals(regionName());
        // the host's part: the window manager gives the screen's window the focus
        Shadow.<ShadowViewRootImpl>extract(nav().getWindow().getDecorView().getParent()).callWindowFocusChanged(true);
        // Places the device at coordinates chosen from the stored region, so its position and the
        // setting disagree.
        AppStart.moveDevice(fromMoscow ? 59.93 : 55.76, fromMoscow ? 30.33 : 37.62);
        // Advancing the main looper by a day lets the daily check run and show the prompt.
        ShadowLooper.idleMainLooper(1, TimeUnit.DAYS);
        AppStart.await(RegionTest::regionDialog);
        clickText("Отмена");
        await(() -> regionDialog() == null);
        // After a cancel, the prompt must come back the next day.
        ShadowLooper.idleMainLooper(1, TimeUnit.DAYS);
        // Ticking the checkbox before cancelling must stop the prompt, so a further day passes
        // with no dialog.
        AccountFlow.<CheckBox>find(AppStart.await(RegionTest::regionDialog), R.id.dont_show_dialog_again).performClick();
        clickText("Отмена");
        ShadowLooper.idleMainLooper(1, TimeUnit.DAYS);
        assertNull(regionDialog());
    }

    private static Fragment regionDialog() {
        for (Fragment f : fragments(nav().getSupportFragmentManager())) {
            // A dialog counts only once its view exists and contains the prompt text.
            if (f instanceof CustomDialogFragment && f.getView() != null && texts(f.getView()).contains("Выберите Ваш регион")) {
                return f;
            }
        }
        return null;
    }

    private static String regionName() {
        return UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.LOCATION_NAME);
    }
}
