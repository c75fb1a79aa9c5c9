/*
 * Feeds a sticky-header list with recent search queries, one tappable row per string.
 * setRecentQueries supplies the list and refreshes the list. getView builds a white chevron button
 * showing the query, and a tap passes that button's text to the registered QueryClickListener.
 * clear drops the list so the row count falls to 0. Every row reports header id 0, so all rows sit
 * under one header, and that header view is built only on tablets; on phones getHeaderView returns
 * null.
 */
package com.brimeto.ui.fragments.search;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.brimeto.AppContextHolder;
import com.brimeto.core.CoreUtils;
import com.brimeto.ui.customViews.CatalogSectionView;
import com.brimeto.ui.customViews.SimpleButtonWithChevron;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class RecentQueriesAdapter extends ArrayAdapter implements se.emilsjolander.stickylistheaders.StickyListHeadersAdapter {
    public interface QueryClickListener {
        public void onQueryClicked(String query);
    }

    private static final String logTag = RecentQueriesAdapter.class.getSimpleName();

    /**
     * Held weakly, so the adapter does not keep the listener alive. It starts out empty, so taps
     * made before setListener, or after the listener has been collected, are ignored.
     */
    private WeakReference<QueryClickListener> listener = new WeakReference<QueryClickListener>(null);
    private ArrayList<String> recentQueries;

    public RecentQueriesAdapter(Context context) {
        super(context, 0);
    }

    @Override
    public int getCount() {
        // A null list, before setRecentQueries or after clear, counts as 0 rows, so getView is
        // never asked for a position while the list is missing.
        return recentQueries != null ? recentQueries.size() : 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        SimpleButtonWithChevron ret = new SimpleButtonWithChevron(AppContextHolder.context);

        ret.setMainTextSize(CoreUtils.isTablet() == true ? 18 : 14);
        ret.setMainText(recentQueries.get(position));
        ret.setBackgroundColor(Color.WHITE);
        ret.setDrawChevron(true);
        ret.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener.get() != null){
                    // The query is read back from the tapped button's own text, not looked up by
                    // position, so it matches what the row displays.
                    listener.get().onQueryClicked(((SimpleButtonWithChevron)view).getMainText());
                }
            }
        });
        return ret;
    }

    @Override
    public void clear() {
        super.clear();
        // getCount reads this field, not the base adapter's own list, so the field must be nulled
        // for the list to show as empty.
        recentQueries = null;
        notifyDataSetChanged();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        CatalogSectionView ret = null;
        if (CoreUtils.isTablet() == true) {
            ret = new CatalogSectionView(AppContextHolder.context);
            ret.setText("\u041f\u041e\u0421\u041b\u0415\u0414\u041d\u0418\u0415 \u0417\u0410\u041f\u0420\u041e\u0421\u042b");
        }
        return ret;
    }

    @Override
    public long getHeaderId(int position) {
        return 0;
    }

    public void setListener(QueryClickListener listener) {
        this.listener = new WeakReference<QueryClickListener>(listener);
    }

    public void setRecentQueries(ArrayList<String> suggestions) {
        this.recentQueries = suggestions;
        notifyDataSetChanged();
    }

}
