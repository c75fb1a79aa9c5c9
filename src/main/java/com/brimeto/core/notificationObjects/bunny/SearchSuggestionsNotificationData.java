/*
 * Notification payload carrying a search query together with the list of suggestions for it.
 */
package com.brimeto.core.notificationObjects.bunny;

import com.brimeto.core.data.bunnyObjects.SearchSuggestion;

import java.util.ArrayList;

public class SearchSuggestionsNotificationData extends BaseBunnyNotificationData {

    public String query;
    public ArrayList<SearchSuggestion> searchSuggestions;
}
