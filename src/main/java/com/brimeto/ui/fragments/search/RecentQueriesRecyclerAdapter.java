/*
 * Shows recent search queries in a RecyclerView. onCreateViewHolder makes a white chevron button
 * with a bottom stripe and wraps it in a QueryViewHolder. onBindViewHolder sets the query text and
 * a click handler that forwards that text to the weakly held RecyclerQueryClickListener.
 * setRecentQueries swaps the backing list and triggers a full refresh.
 */
package com.brimeto.ui.fragments.search;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.brimeto.AppContextHolder;
import com.brimeto.core.CoreUtils;
import com.brimeto.ui.customViews.SimpleButtonWithChevron;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class RecentQueriesRecyclerAdapter extends RecyclerView.Adapter {
    public interface RecyclerQueryClickListener {
        public void onQueryClicked(String query);
    }

    private static final String logTag = RecentQueriesRecyclerAdapter.class.getSimpleName();

    private WeakReference<RecyclerQueryClickListener> listener = new WeakReference<RecyclerQueryClickListener>(null);
    private ArrayList<String> recentQueries;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // The cast holds because createItemHolder is the only place holders are made here, and it
        // always returns a QueryViewHolder.
        bindItemHolder((QueryViewHolder)viewHolder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createItemHolder(viewGroup, i);
    }

    public QueryViewHolder createItemHolder(ViewGroup parent, int viewType) {
        SimpleButtonWithChevron ret = new SimpleButtonWithChevron(AppContextHolder.context);

        ret.setMainTextSize(CoreUtils.isTablet() == true ? 18 : 14);
        ret.setBackgroundColor(Color.WHITE);
        ret.setDrawChevron(true);
        ret.setDrawBottomStripe(true);

        return new QueryViewHolder(ret);
    }

    /**
     * Runs on every reuse of a holder, so the text and click handler are reset here, while the
     * fixed styling set in createItemHolder carries over.
     */
    public void bindItemHolder(QueryViewHolder viewHolder, final int position) {
        viewHolder.button.setMainText(recentQueries.get(position));
        viewHolder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener.get() != null){
                    listener.get().onQueryClicked(((SimpleButtonWithChevron)view).getMainText());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list means no rows, so bindItemHolder is never reached while recentQueries is
        // unset.
        return recentQueries != null ? recentQueries.size() : 0;
    }

    public void setListener(RecyclerQueryClickListener listener) {
        this.listener = new WeakReference<RecyclerQueryClickListener>(listener);
    }

    public void setRecentQueries(ArrayList<String> suggestions) {
        // The caller's list is kept by reference, not copied; later edits to it appear only after
        // another notify call.
        this.recentQueries = suggestions;
        notifyDataSetChanged();
    }

    public static class QueryViewHolder extends RecyclerView.ViewHolder {
        public SimpleButtonWithChevron button;

        public QueryViewHolder(SimpleButtonWithChevron itemView) {
            super(itemView);
            this.button = itemView;
        }
    }
}
