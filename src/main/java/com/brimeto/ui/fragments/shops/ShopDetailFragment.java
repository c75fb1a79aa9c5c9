/*
 * Fills the shop detail screen from the public saleLocation field: title, address, opening hours
 * with an inline clock icon, a dial button, directions, and the manager's name and photo. Each
 * part is hidden when its data is empty. The map button's listener decides how to route to the
 * shop. It checks which of two known navigation packages are installed and whether a last known
 * location exists. It then hands off to NavigationActivity, asks the tablet shops list fragment
 * for a route, launches the single installed app directly, or shows a dialog pointing to location
 * settings. On phones, scroll changes are forwarded to NavigationActivity for the overlay
 * navigation bar.
 */
package com.brimeto.ui.fragments.shops;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.data.salelocation.SaleLocation;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.CustomScrollView;
import com.brimeto.ui.customViews.MMPhotoView;
import com.brimeto.ui.fragments.CustomDialogFragment;
import com.brimeto.ui.fragments.EmptyDialogListener;
import com.brimeto.ui.fragments.NavigationFragment;

import java.util.ArrayList;

public class ShopDetailFragment extends NavigationFragment implements CustomScrollView.ScrollListener {

    private CustomDialogFragment dialog;
    /**
     * Must be assigned before onViewCreated runs, because bindPhone, bindDirections and
     * bindDirector dereference it without a null check.
     */
    public SaleLocation saleLocation;
    /**
     * When non-null on a tablet, route requests and the app chooser are directed at this list
     * fragment instead of opening a new shops screen.
     */
    public ShopsListFragmentTablet shopsListFragment;
    private LocationSettingsDialogListener dialogListener;
    /**
     * Filled by the map button from the last known location only while it is still null, so the
     * first location found is kept.
     */
    public Location currentLocation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.shop_detail_fragment, container, false);

        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only phones listen to the scroll view, matching onScrollChanged, which ignores tablets
        // anyway.
        if (!CoreUtils.isTablet()) {
            CustomScrollView scrollView = (CustomScrollView)getSelfLayout().findViewById(R.id.custom_scroll_view);
            scrollView.setDelegate(this);
        }

        bindTitle();
        bindShopInfo();
        bindDirections();
        bindDirector();
    }

    private void bindTitle() {

        TextView title = (TextView) getSelfLayout().findViewById((R.id.shop_title));
        title.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));

        // An empty or missing title leaves whatever text the layout already holds; otherwise the
        // title is upper-cased.
        if (saleLocation != null && saleLocation.title != null && !saleLocation.title.equals(""))
            title.setText(saleLocation.title.toUpperCase());
    }

    private void bindShopInfo() {

        bindAddress();
        bindOpenHours();
        bindPhone();
        bindMapButton();
    }

    private void bindAddress() {

        TextView adress = (TextView) getSelfLayout().findViewById((R.id.adress_shop));
        adress.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));

        if (saleLocation != null && saleLocation.location != null && saleLocation.location.address != null && !saleLocation.location.address.equals("")) {
            adress.setText(saleLocation.location.address);
        }
    }


    private void bindOpenHours() {

        TextView timeWorkContainer = (TextView) getSelfLayout().findViewById((R.id.time_work_shop));
        timeWorkContainer.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));

        if (saleLocation != null && saleLocation.openHours != null && !saleLocation.openHours.equals("")) {

            Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.icon_timework);

            ImageSpan img = new ImageSpan(AppContextHolder.context, bm, ImageSpan.ALIGN_BASELINE);

            // The placeholder character is replaced by the clock icon
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            // ImageSpan covers exactly the range 0 to 1, so the placeholder character is never
            // drawn. SPAN_EXCLUSIVE_EXCLUSIVE stops the text appended afterwards from growing into
            // the span.
            String space = "x";
            ssb.append(space);
            ssb.setSpan(img, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Get the rest of the string
            ssb.append(" ").append(CoreUtils.htmlToText(saleLocation.openHours));

            // The text is HTML converted to plain text and preceded by the icon and one space.
            timeWorkContainer.setText(ssb);
        }
        else
            timeWorkContainer.setVisibility(View.GONE);

    }

    private void bindPhone() {

        final Button call = (Button) getSelfLayout().findViewById((R.id.btn_call));
        call.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
        call.setText(saleLocation.phone);

        // INVISIBLE rather than GONE keeps the button's space in the layout when there is no
        // phone.
        if (saleLocation.phone.isEmpty())
            call.setVisibility(View.INVISIBLE);

        // Every non-digit is stripped and a plus sign is prepended. For example, "(12) 34-5"
        // becomes "+12345".
        final String phoneNumber = "+" + saleLocation.phone.replaceAll("[^0-9]", "");

        call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                TelephonyManager tm = (TelephonyManager) AppContextHolder.context.getSystemService(Context.TELEPHONY_SERVICE);

                // On a device with no telephony radio, the first tap only makes the button
                // unclickable; nothing is dialled.
                if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                    call.setClickable(false);
                else {
                    // ACTION_DIAL opens the dialer with the number filled in, so no call
                    // permission is needed.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
                    startActivity(intent);
                }

            }
        });
    }

    private void bindMapButton() {

        Button checkButton = (Button) getSelfLayout().findViewById((R.id.show_on_map));
        checkButton.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
        // The listener keeps the saleLocation reference held at bind time.
        checkButton.setOnClickListener(new ShowOnMapClickListener(this.saleLocation));
    }

    private void bindDirections() {

        TextView directionsTitle = (TextView) getSelfLayout().findViewById((R.id.directions_title));
        directionsTitle.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));

        TextView directionsText = (TextView) getSelfLayout().findViewById((R.id.directions_text));
        directionsText.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));

        View border = getSelfLayout().findViewById(R.id.border_under_direction_text);

        // Directions are rendered as HTML spans. Without them, the title, text and divider are
        // hidden together so no empty section remains.
        if (saleLocation.location != null && saleLocation.location.directions != null && !saleLocation.location.directions.isEmpty()) {
            Spanned out = CoreUtils.htmlToSpanned(saleLocation.location.directions);
            directionsText.setText(out);

        } else {
            directionsText.setVisibility(View.GONE);
            directionsTitle.setVisibility(View.GONE);
            border.setVisibility(View.GONE);
        }
    }

    private void bindDirector() {

        MMPhotoView photoView = (MMPhotoView) getSelfLayout().findViewById(R.id.director_photo);

        TextView label = (TextView) getSelfLayout().findViewById((R.id.director_label));
        label.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));

        TextView name = (TextView) getSelfLayout().findViewById((R.id.director_name));
        name.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));

        // A manager name is required for this section. The photo is optional and is hidden alone
        // when its URL is empty.
        if (saleLocation.manager != null && saleLocation.manager.name != null && !saleLocation.manager.name.isEmpty()) {
            name.setText(saleLocation.manager.name);

            if (saleLocation.manager.photo != null && !saleLocation.manager.photo.equals(""))
                photoView.setImageURL(saleLocation.manager.photo);
            else
                photoView.setVisibility(View.GONE);

        } else {
            label.setVisibility(View.GONE);
            name.setVisibility(View.GONE);
            photoView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The screen is tracked under a fixed name, with " | " and the shop title appended when a
        // shop is set.
        trackScreen((saleLocation != null ? ("Детали о магазине" + " | " + saleLocation.title) : "Детали о магазине"));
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
    public void onScrollChanged(CustomScrollView scrollView, int x, int y, int oldx, int oldy, int direction) {

        // The current and previous vertical offsets are passed in the two int slots of
        // onListScrolled.
        if (!CoreUtils.isTablet())
            NavigationActivity.getInstance().onListScrolled(y, oldy);
    }

    /**
     * The positive button dismisses the dialog, clears the stored reference, then opens the system
     * location source settings.
     */
    private class LocationSettingsDialogListener extends EmptyDialogListener {

        @Override
        public void positiveButtonClicked(CustomDialogFragment dialog) {
            dialog.dismiss();
            ShopDetailFragment.this.dialog = null;

            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            ShopDetailFragment.this.startActivity(intent);
        }
    }

    private class ShowOnMapClickListener implements View.OnClickListener {

        private SaleLocation location;

        ShowOnMapClickListener(SaleLocation location) {
            this.location = location;
        }

        @Override
        public void onClick(View v) {

            // navApps holds 0, 1 or 2 entries, depending on which of the two navigation packages
            // are installed.
            ArrayList<ResolveInfo> navApps = getNavigationApps();
            Location currentLocation = CoreUtils.getLastKnownLocation();

            if (currentLocation != null) {

                // This app's own launcher entry is appended so the chooser offers it beside the
                // navigation apps. With both packages installed, the chooser gets 3 entries.
                if (navApps.size() > 0) {
                    Intent launchIntent = AppContextHolder.context.getPackageManager().getLaunchIntentForPackage(AppContextHolder.context.getPackageName());
                    ResolveInfo mainApp = AppContextHolder.context.getPackageManager().resolveActivity(launchIntent, 0);
                    navApps.add(mainApp);

                    if (!CoreUtils.isTablet())
                        NavigationActivity.getInstance().showYandexApps(this.location, currentLocation, navApps, null);
                    else
                        NavigationActivity.getInstance().showYandexApps(this.location, currentLocation, navApps, shopsListFragment);
                } else {

                    // This branch is reached with a location but no navigation app. A phone shows
                    // the shop's phone screen, while a tablet routes inside the app.
                    if (!CoreUtils.isTablet())
                        NavigationActivity.getInstance().showShopPhone(this.location);
                    else {

                        if (currentLocation != null && ShopDetailFragment.this.currentLocation == null)
                            ShopDetailFragment.this.currentLocation = currentLocation;

                        // Without a list fragment, a shops screen is opened with the location.
                        // Otherwise, a route from the stored current location to the shop's
                        // coordinates is requested from the existing list.
                        if (ShopDetailFragment.this.shopsListFragment == null)
                            NavigationActivity.getInstance().showShopsWithLocation(ShopDetailFragment.this.currentLocation, this.location);
                        else {
                            LatLng from = new LatLng(ShopDetailFragment.this.currentLocation.getLatitude(), ShopDetailFragment.this.currentLocation.getLongitude());
                            LatLng to = new LatLng(location.location.latitude, location.location.longitude);
                            ShopDetailFragment.this.shopsListFragment.requestRoute(from, to);

                        }
                    }
                }
            } else {

                // Without a location, both apps installed (size 2) open the chooser with a null
                // current location and without this app's own entry.
                if (getNavigationApps().size() == 2) {


                    if (!CoreUtils.isTablet())
                        NavigationActivity.getInstance().showYandexApps(this.location, currentLocation, navApps, null);
                    else
                        NavigationActivity.getInstance().showYandexApps(this.location, currentLocation, navApps, shopsListFragment);
                } else if (getNavigationApps().size() == 1) {

                    // With exactly one app installed, it is launched directly by its package name,
                    // skipping the chooser.
                    ResolveInfo resolveInfo = getNavigationApps().get(0);

                    if (resolveInfo.activityInfo.packageName.equals("ru.yandex.yandexmaps"))
                        this.openYandexMaps(this.location);
                    else if (resolveInfo.activityInfo.packageName.equals("ru.yandex.yandexnavi"))
                        this.openYandexNavi(this.location);
                } else {

                    // With neither app and no location, a phone falls back to the shop phone
                    // screen, while a tablet asks the user to enable location access.
                    if (!CoreUtils.isTablet())
                        NavigationActivity.getInstance().showShopPhone(this.location);
                    else
                        showNoAppDialog();
                }
            }
        }

        /**
         * Launch intents are resolved for two fixed packages in a fixed order, and missing
         * packages are skipped. When both are present, index 0 is always the first package.
         */
        private ArrayList<ResolveInfo> getNavigationApps() {

            ArrayList<ResolveInfo> navApps = new ArrayList<>();

            Intent appYMInfo = AppContextHolder.context.getPackageManager().getLaunchIntentForPackage("ru.yandex.yandexmaps");
            if (appYMInfo != null) {
                ResolveInfo yandexMapsApp = AppContextHolder.context.getPackageManager().resolveActivity(appYMInfo, 0);
                navApps.add(yandexMapsApp);
            }

            Intent appYNInfo = AppContextHolder.context.getPackageManager().getLaunchIntentForPackage("ru.yandex.yandexnavi");
            if (appYNInfo != null) {
                ResolveInfo yandexNaviApp = AppContextHolder.context.getPackageManager().resolveActivity(appYNInfo, 0);
                navApps.add(yandexNaviApp);
            }

            return navApps;
        }

        private void openYandexMaps(SaleLocation location) {

            // An explicit intent to one package carries only the destination, as lat_to and lon_to
            // extras; no start point is passed.
            Intent mapIntent = new Intent("ru.yandex.yandexmaps.action.BUILD_ROUTE_ON_MAP");
            mapIntent.setPackage("ru.yandex.yandexmaps");
            mapIntent.putExtra("lat_to", location.location.latitude);
            mapIntent.putExtra("lon_to", location.location.longitude);
            startActivity(mapIntent);
        }

        private void openYandexNavi(SaleLocation location) {

            Intent naviIntent = new Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP");
            naviIntent.setPackage("ru.yandex.yandexnavi");
            naviIntent.putExtra("lat_to", location.location.latitude);
            naviIntent.putExtra("lon_to", location.location.longitude);
            startActivity(naviIntent);
        }

        /**
         * The dialog and its listener are kept in fields so the listener can clear the dialog
         * reference after the positive button dismisses it. The dialog has a single positive
         * button and can be cancelled.
         */
        private void showNoAppDialog() {
            dialogListener = new LocationSettingsDialogListener();
            dialog = new CustomDialogFragment();
            dialog.setListener(dialogListener);
            dialog.setShowNegativeButton(false);
            dialog.setShowPositiveButton(true);
            dialog.setCancelable(true);
            dialog.setPositiveButtonText("Ок");

            dialog.setTitle("Пожалуйста, разрешите приложению ЭлектроДом доступ к службе геолокации в настройках устройства");
            dialog.show(getChildFragmentManager(), "");
        }
    }
}
