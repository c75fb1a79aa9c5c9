/*
 * Queries the search API and turns its replies into item cards and SearchDTO pages. searchItems
 * builds the request from explicit arguments, and searchItemsByParams trims a caller's parameter
 * map to a fixed set of keys. Both add paging, stock statuses and extras, then share
 * createSearchResultMapper to read the reply into items, counts and filter groups.
 * getCampaignItemCard reads only the first result of a campaign query. The sortings and
 * suggestions calls pass the reply through as it is. One instance is created on the first
 * getInstance call.
 */
package com.brimeto.newCore.dataProviders;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.brimeto.core.data.bunnyObjects.SearchSuggestion;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.sync.JsonDeserializer;
import com.brimeto.newCore.ApiProvider;
import com.brimeto.newCore.dataTransferObjects.SearchDTO;
import com.brimeto.newCore.jsonMirrors.search.SearchSortingJM;
import com.brimeto.ui.fragments.items.itemsList.phone.filters.FiltersSearchGroup;
import com.brimeto.ui.fragments.search.SearchFragmentModel;

import io.reactivex.Observable;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public class SearchDataProvider extends BaseDataProvider
{
    private static SearchDataProvider instance = null;

    private SearchDataProvider() {}

    public static SearchDataProvider getInstance()
    {
        // The instance is created on the first call and returned on every later one.
        if (instance == null)
        {
            instance = new SearchDataProvider();
        }
        return instance;
    }

    @NonNull
    public Observable<ItemCard> getCampaignItemCard(@NonNull String campaignCode)
    {
        // This request names the sale location key sale_location, not sale_location_id.
        final String saleLocationId = SaleLocationDataProvider.getInstance().getSaleLocationId();
        Map<String, Object> requestParams = new HashMap<>();
        requestParams.put("sale_location", saleLocationId);
        requestParams.put("campaigns", new String[] { campaignCode });
        requestParams.put("extras", new String[] { "user_can_order", "old_price", "stock_status" });
        Observable<JsonObject> observable =
                processObservable(ApiProvider.getSearchApi().findItemsShort(requestParams));
        return observable.map(new Function<JsonObject, ItemCard>()
        {
            @Override
            public ItemCard apply(@NonNull JsonObject jsonObject) throws Exception
            {
                ItemCard mainItem = null;
                // Any failure reading the first result, such as a missing items object or an empty
                // results array, leaves mainItem null, and the stream then ends with an error.
                try
                {
                    JsonObject itemsObj = jsonObject.get("items").getAsJsonObject();
                    mainItem = ItemCard.createItemCardWithBunnyJSON(itemsObj.get("results").getAsJsonArray().get(0).getAsJsonObject());
                } catch (Exception ignored) {}

                if (mainItem == null) throw new NoSuchElementException("No item found for the campaign");
                return mainItem;
            }
        });
    }

    public Observable<ArrayList<SearchSortingJM>> getSearchSortings()
    {
        Map<String, Object> requestParams = new HashMap<>();
        requestParams.put("target", "search");
        Observable<ArrayList<SearchSortingJM>> observable = processObservable(ApiProvider.getSearchApi().getSorting(requestParams));
        return observable;
    }

    public Observable<ArrayList<SearchSuggestion>> getSearchSuggestions(@NonNull String input)
    {
        Map<String, Object> requestParams = new HashMap<>();
        requestParams.put("sale_location_id", SaleLocationDataProvider.getInstance().getSaleLocationId());
        requestParams.put("first_letters", input);
        Observable<ArrayList<SearchSuggestion>> observable = processObservable(ApiProvider.getSearchApi().getSearchSuggestions(requestParams));
        return observable;
    }

    public Observable<SearchDTO> searchItems(@NonNull String saleLocationId, @NonNull String searchText, @NonNull SearchFragmentModel.SearchType searchType, SearchSortingJM sortingJM, ArrayList<String> filters, int pageNumber, int pageSize)
    {
        String sortType;
        String sortOrder;
        // With no sorting chosen, the request asks for sort type none in desc order.
        if (sortingJM == null)
        {
            sortType = "none";
            sortOrder = "desc";
        }
        else
        {
            sortType = sortingJM.sortType;
            sortOrder = sortingJM.sortOrder;
        }
        // A null or empty filter list is put into the map as null.
        ArrayList<String> filterValuesSend = (filters == null || filters.isEmpty()) ? null : filters;
        Map<String, Object> requestParams = new HashMap<>();
        requestParams.put("sale_location", saleLocationId);
        requestParams.put("page", pageNumber);
        requestParams.put("per_page", pageSize);
        requestParams.put("search_text", searchText);
        requestParams.put("sort_order", sortOrder);
        requestParams.put("sort_type", sortType);
        requestParams.put("query_type", searchType.toString());
        requestParams.put("filters", filterValuesSend);
        // Only display_item and in_stock items are asked for here; searchItemsByParams also asks
        // for pre_order.
        ArrayList<String> statuses = new ArrayList<>(2);
        statuses.add("display_item");
        statuses.add("in_stock");
        requestParams.put("stock_status", statuses);

        ArrayList<String> extras = new ArrayList<>();
        extras.add("benefits");
        extras.add("item_categories");
        extras.add("rating");
        extras.add("user_can_order");
        extras.add("main_category");
        extras.add("parent_categories");
        extras.add("categories");
        extras.add("colors");
        extras.add("old_price");
        extras.add("city_stock");
        extras.add("labels");
        extras.add("active_campaigns");
        extras.add("product_type");
        requestParams.put("extras", extras);


        Observable<JsonObject> observable =
                processObservable(ApiProvider.getSearchApi().findItemsShort(requestParams));

        // Every item in the page is stamped with saleLocationId.
        return observable.map(createSearchResultMapper(saleLocationId, searchText, searchType, pageNumber));
    }

    /**
     * Changes the caller's map in place: the key is renamed, keys outside the allowed set are
     * removed, and paging, statuses and extras are added.
     */
    public Observable<SearchDTO> searchItemsByParams(String saleLocationId, Map<String, Object> requestParams, int pageNumber, int pageSize)
    {
        // A non-null sale_location_id in the map wins over the argument and is moved to
        // sale_location. Trace: {sale_location_id:"7", q:"x", min_price:10} becomes
        // {sale_location:"7", min_price:10} before the fixed keys are added.
        if (requestParams.get("sale_location_id") != null)
        {
            requestParams.put("sale_location", requestParams.remove("sale_location_id"));
        }
        else
        {
            requestParams.put("sale_location", saleLocationId);
        }

        Set<String> allowedParams = new HashSet<>();
        allowedParams.add("has_active_campaign");
        allowedParams.add("flyer_hero");
        allowedParams.add("min_price");
        allowedParams.add("max_price");
        allowedParams.add("categories");
        allowedParams.add("filters");
        allowedParams.add("tag_slug");
        allowedParams.add("labels");
        allowedParams.add("sale_location");
        allowedParams.add("sort_type");
        allowedParams.add("sort_order");
        allowedParams.add("campaigns");
        allowedParams.add("price_targets");
        allowedParams.add("stock_status");
        allowedParams.add("candidate_articles");
        allowedParams.add("page_title");

        // Removing keys through keySet() removes the entries from the map itself.
        requestParams.keySet().retainAll(allowedParams);
        requestParams.put("per_page", pageSize);
        requestParams.put("page", pageNumber);
        ArrayList<String> statuses = new ArrayList<>(3);
        statuses.add("display_item");
        statuses.add("in_stock");
        statuses.add("pre_order");
        // Any stock_status given by the caller is replaced by these three statuses.
        requestParams.put("stock_status", statuses);
        requestParams.put("include_secondary_categories", true);

        ArrayList<String> extras = new ArrayList<>();
        extras.add("benefits");
        extras.add("item_categories");
        extras.add("rating");
        extras.add("user_can_order");
        extras.add("main_category");
        extras.add("parent_categories");
        extras.add("categories");
        extras.add("colors");
        extras.add("old_price");
        extras.add("city_stock");
        extras.add("active_campaigns");
        extras.add("preorder_release_date");
        extras.add("product_type");
        requestParams.put("extras", extras);

        Observable<JsonObject> observable =
                processObservable(ApiProvider.getSearchApi().findItemsShort(requestParams));

        // Items are stamped with the sale location the request was sent with. Results carry an
        // empty search text and a null search type.
        Object usedSaleLocation = requestParams.get("sale_location");
        return observable.map(createSearchResultMapper(usedSaleLocation == null ? null : usedSaleLocation.toString(), "", null, pageNumber));
    }

    /**
     * Builds one page of results; any missing key among items, results, metadata, count, num_pages
     * or filters makes apply throw, which ends the stream with an error.
     */
    private Function<JsonObject, SearchDTO> createSearchResultMapper(@NonNull final String saleLocationId,
                                                                     @NonNull final String searchText,
                                                                     @NonNull final SearchFragmentModel.SearchType searchType,
                                                                     final int pageNumber)
    {
        return new Function<JsonObject, SearchDTO>()
        {
            @Override
            public SearchDTO apply(@NonNull JsonObject json) throws Exception
            {
                JsonObject items = json.getAsJsonObject("items");
                JsonArray jsonArray = items.getAsJsonArray("results");
                int size = jsonArray.size();
                ArrayList<ItemCard> items2 = new ArrayList<>(size);
                ItemCard item;
                for (int i = 0; i < size; i++)
                {
                    item = ItemCard.createItemCardWithBunnyJSON(jsonArray.get(i).getAsJsonObject());
                    // Results that give no ItemCard are skipped, so the list can be shorter than
                    // the results array.
                    if (item != null)
                    {
                        item.saleLocationId = saleLocationId;
                        items2.add(item);
                    }
                }
                JsonObject metadata = items.getAsJsonObject("metadata");
                // totalCount and totalPages come from the server metadata, not from the list size.
                int totalCount = metadata.get("count").getAsInt();
                int totalPages = metadata.get("num_pages").getAsInt();
                JsonArray filters = json.get("filters").getAsJsonArray();
                ArrayList<FiltersSearchGroup> filterGroups = new ArrayList<>();
                FiltersSearchGroup group;
                for (int i = 0; i < filters.size(); i++)
                {
                    group = JsonDeserializer.fromJson(FiltersSearchGroup.class, filters.get(i).getAsJsonObject());
                    // Filter groups with no search values are dropped.
                    if (!group.searchValues.isEmpty()) filterGroups.add(group);
                }

                SearchDTO searchResult = new SearchDTO();
                searchResult.searchResults = items2;
                searchResult.searchText = searchText;
                searchResult.searchType = searchType;
                searchResult.pageNumber = pageNumber;
                searchResult.totalCount = totalCount;
                searchResult.totalPages = totalPages;
                searchResult.filterGroups = filterGroups;

                return searchResult;
            }
        };
    }
}
