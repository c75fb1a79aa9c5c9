/*
 * Adapter that turns a list of resolved apps into MapAppItemView rows and reports the package name
 * of a tapped row. The app list is held as passed in, and a null list gives zero rows. The
 * selection listener is kept only through a weak reference, so a tap after the listener is gone
 * does nothing.
 */
package com.brimeto.ui.fragments.shops;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.brimeto.AppContextHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MapAppListAdapter extends ArrayAdapter {

    private WeakReference<PackageSelectionListener> listener;
    private ArrayList<ResolveInfo> apps;

    public MapAppListAdapter(Context context, ArrayList<ResolveInfo> apps) {
        super(context, 0);

        // Starts with an empty weak reference, so get() returns null instead of throwing before
        // setListener is called.
        this.listener = new WeakReference<>(null);
        this.apps = apps;
    }

    @Override
    public int getCount() {
        // Row count comes from the app list, not from ArrayAdapter's own storage, which stays
        // empty.
        return apps == null ? 0 : apps.size();
    }

    public void setListener(PackageSelectionListener listener) {
        this.listener = new WeakReference<>(listener);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ResolveInfo app = apps.get(position);

        if (convertView == null) {
            convertView = new MapAppItemView(AppContextHolder.context);
        }

        MapAppItemView view = (MapAppItemView) convertView;
        view.setAppCharacteristics(app);

        // Every row but the last gets a bottom separator. For example, with 3 apps, positions 0
        // and 1 draw it and position 2 does not. The top stripe is never turned on here.
        if (position < apps.size() - 1) {
            view.setDrawBottomStripe(true);
        } else {
            view.setDrawBottomStripe(false);
        }

        // A new listener is attached on every bind, so a recycled view reports the app it
        // currently shows, not the one it was created for.
        convertView.setOnClickListener(new AppClickListener(app));

        return convertView;
    }

    private class AppClickListener implements View.OnClickListener {

        ResolveInfo app;

        AppClickListener(ResolveInfo app) {
            this.app = app;
        }

        @Override
        public void onClick(View v) {
            if (listener.get() != null) {
                listener.get().onPackageSelected(app.activityInfo.packageName);
            }
        }
    }

    public interface PackageSelectionListener {
        void onPackageSelected(String packageName);
    }

}
