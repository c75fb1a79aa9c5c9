/*
 * RecyclerView counterpart of the suggestion list. Holders are created once with fixed styling and
 * a bottom stripe, and bindItemHolder sets each row's name and click handler. A tap writes the
 * suggestion's name into the shared search field, then dispatches on linkType to the weakly held
 * RecyclerSuggestionClickListener. "category" and "article" map directly to their callbacks.
 * "search_query" opens an article only when the stored query is a nonzero integer equal to the
 * suggestion's name, and otherwise runs a search. setSuggestions must supply the query along with
 * the list, because that decision reads it.
 */
package com.brimeto.ui.fragments.search;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.brimeto.AppContextHolder;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.data.bunnyObjects.SearchSuggestion;
import com.brimeto.ui.customViews.SimpleButtonWithChevron;
import com.brimeto.ui.fragments.NavigationFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SearchSuggestionRecyclerAdapter extends RecyclerView.Adapter {

    public interface RecyclerSuggestionClickListener {
        public void onCategorySelected(SearchSuggestion suggestion);
        public void onArticleSelected(SearchSuggestion suggestion);
        public void onSearchQuerySelected(SearchSuggestion suggestion);
    }

    /**
     * Starts as an empty weak reference. Until setListener is called with a listener that
     * something else keeps alive, taps only update the search field.
     */
    private WeakReference<RecyclerSuggestionClickListener> listener = new WeakReference<RecyclerSuggestionClickListener>(null);
    private ArrayList<SearchSuggestion> suggestions;
    private String query;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // The cast matches createItemHolder, which is the only source of holders in this adapter.
        bindItemHolder((SuggestionViewHolder)viewHolder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createItemHolder(viewGroup, i);
    }

    public SuggestionViewHolder createItemHolder(ViewGroup parent, int viewType) {
        SimpleButtonWithChevron ret = new SimpleButtonWithChevron(AppContextHolder.context);

        ret.setMainTextSize(CoreUtils.isTablet() == true ? 18 : 14);
        ret.setBackgroundColor(Color.WHITE);
        ret.setDrawChevron(true);
        ret.setDrawBottomStripe(true);

        return new SuggestionViewHolder(ret);
    }

    public void bindItemHolder(SuggestionViewHolder viewHolder, final int position) {
        viewHolder.button.setMainText(suggestions.get(position).name);
        viewHolder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // position is captured at bind time, and setSuggestions may have swapped the list
                // since then, so an out-of-range tap does nothing.
                if (position < suggestions.size()) {
                    SearchSuggestion suggestion = suggestions.get(position);
                    // The field is filled before the listener check, so it changes even when no
                    // listener is set or the linkType is not one of the three handled values.
                    NavigationFragment.searchField.setText(suggestion.name);
                    if (listener.get() != null){
                        switch (suggestion.linkType){
                            case "category":
                                listener.get().onCategorySelected(suggestion);
                                break;
                            case "article":
                                listener.get().onArticleSelected(suggestion);
                                break;
                            case "search_query":
                                // a numeric query matching the suggestion opens the article directly
                                try {
                                    // For example, query "42" with name "42" gives article 42 and
                                    // an article open. Query "42" with name "42 cm" falls through
                                    // to a search. Query "" or null throws NumberFormatException
                                    // and also searches.
                                    int num = Integer.parseInt(query);
                                    if (num != 0 && suggestion.name.equals(query)){
                                        suggestion.article = Integer.parseInt(suggestion.name);
                                        listener.get().onArticleSelected(suggestion);
                                    } else {
                                        listener.get().onSearchQuerySelected(suggestion);
                                    }
                                }
                                catch (NumberFormatException e){
                                    listener.get().onSearchQuerySelected(suggestion);
                                }
                                break;
                        }
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return suggestions != null ? suggestions.size() : 0;
    }

    public void setListener(RecyclerSuggestionClickListener listener) {
        this.listener = new WeakReference<RecyclerSuggestionClickListener>(listener);
    }

    public void setSuggestions(ArrayList<SearchSuggestion> suggestions, String query) {
        this.suggestions = suggestions;
        this.query = query;
        notifyDataSetChanged();
    }

    public static class SuggestionViewHolder extends RecyclerView.ViewHolder {
        public SimpleButtonWithChevron button;

        public SuggestionViewHolder(SimpleButtonWithChevron itemView) {
            super(itemView);
            this.button = itemView;
        }
    }
}
