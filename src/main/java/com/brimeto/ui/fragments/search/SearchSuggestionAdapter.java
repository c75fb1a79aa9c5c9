/*
 * Lists search suggestions under a sticky header and routes a tap to one of three listener
 * callbacks by the suggestion's linkType. setSuggestions stores both the suggestions and the query
 * that produced them, and getView renders each name as a chevron button. On a tap the shared
 * search field is filled with the suggestion's name. "category" and "article" then go straight to
 * their callbacks, while "search_query" becomes an article open when the typed query is a nonzero
 * number equal to the suggestion's name. Any other linkType fills the field but calls no callback.
 */
package com.brimeto.ui.fragments.search;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.brimeto.AppContextHolder;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.data.bunnyObjects.SearchSuggestion;
import com.brimeto.ui.customViews.CatalogSectionView;
import com.brimeto.ui.customViews.SimpleButtonWithChevron;
import com.brimeto.ui.fragments.NavigationFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SearchSuggestionAdapter extends ArrayAdapter implements se.emilsjolander.stickylistheaders.StickyListHeadersAdapter {
    public interface SuggestionClickListener {
        public void onCategorySelected(SearchSuggestion suggestion);
        public void onArticleSelected(SearchSuggestion suggestion);
        public void onSearchQuerySelected(SearchSuggestion suggestion);
    }

    private WeakReference<SuggestionClickListener> listener = new WeakReference<SuggestionClickListener>(null);
    private ArrayList<SearchSuggestion> suggestions;
    /**
     * The text that produced the current suggestions. It is read only in the "search_query"
     * branch, to decide whether a numeric query names an article.
     */
    private String query;

    public SearchSuggestionAdapter(Context context) {
        super(context, 0);
    }

    @Override
    public int getCount() {
        return suggestions != null ? suggestions.size() : 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        SimpleButtonWithChevron ret = new SimpleButtonWithChevron(AppContextHolder.context);
        ret.setMainTextSize(CoreUtils.isTablet() == true ? 18 : 14);
        ret.setMainText(suggestions.get(position).name);
        ret.setBackgroundResource(android.R.color.white);
        ret.setDrawChevron(true);
        ret.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click handler keeps the position from when the row was built, so this check
                // ignores the tap if the list has since been replaced by a shorter one.
                if (position < suggestions.size()) {
                    SearchSuggestion suggestion = suggestions.get(position);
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
                                    // For example, query "12345" with a suggestion named "12345"
                                    // sets article to 12345 and calls onArticleSelected. Query "0"
                                    // parses to 0 and goes to onSearchQuerySelected. A non-numeric
                                    // or null query throws NumberFormatException and lands in the
                                    // catch.
                                    int num = Integer.parseInt(query);
                                    if (num != 0 && suggestion.name.equals(query)){
                                        // Because name equals the query that has just parsed,
                                        // parsing it here cannot throw.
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
        return ret;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        CatalogSectionView ret = null;
        if (CoreUtils.isTablet() == true) {
            ret = new CatalogSectionView(AppContextHolder.context);
            ret.setText("\u041f\u041e\u0425\u041e\u0416\u0418\u0415 \u0417\u0410\u041f\u0420\u041e\u0421\u042b");
        }
        return ret;
    }

    @Override
    public long getHeaderId(int position) {
        // With the inherited getItemViewType this is 0 on tablets as well, so all rows share one
        // header.
        return CoreUtils.isTablet() == true ? getItemViewType(position) : 0;
    }

    public void setListener(SuggestionClickListener listener) {
        this.listener = new WeakReference<SuggestionClickListener>(listener);
    }

    public void setSuggestions(ArrayList<SearchSuggestion> suggestions, String query) {
        this.suggestions = suggestions;
        this.query = query;
        notifyDataSetChanged();
    }

}
