/*
 * Resolves a product URL into search parameters: it sends the URL with the current sale location
 * id to the search API and returns the response's find_items_params object with the top-level
 * title copied into it. The call does not go through processSingle, so errors are not converted
 * and the subscription thread is the caller's.
 */
package com.brimeto.newCore.dataProviders;

import com.google.gson.reflect.TypeToken;

import com.brimeto.newCore.BunnyServiceProvider;

import io.reactivex.Single;
import io.reactivex.functions.Function;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

public class ProductUrlDataProvider extends BaseDataProvider {

  public static ProductUrlDataProvider getInstance() {
    return InstanceHolder.INSTANCE;
  }

  // ----------------------------------------------------------------------------------------------

  private static class InstanceHolder {
    private static final ProductUrlDataProvider INSTANCE = new ProductUrlDataProvider();
  }

  // ----------------------------------------------------------------------------------------------

  public Single<Map<String, Object>> fetchFindItemsParams(String url) {
    Map<String, String> params = new HashMap<>();
    params.put("sale_location_id", SaleLocationDataProvider.getInstance().getSaleLocationId());
    params.put("url", url);

    return BunnyServiceProvider.getSearchApi().findByUrl(params)
        .map(new Function<ResponseBody, Map<String, Object>>() {
          @Override
          public Map<String, Object> apply(ResponseBody responseBody) throws Exception {
            String bodyString = responseBody.string();
            Type type = new TypeToken<Map<String, Object>>() {
            }.getType();
            // Gson parses into generic maps here: nested objects become maps and JSON numbers
            // become doubles.
            Map<String, Object> data = gson.fromJson(bodyString, type);

            // The title is read before data is replaced by the nested map, which would otherwise
            // lose it.
            String title = null;
            if (data.containsKey("title")) {
              title = (String) data.get("title");
            }
            data = (Map<String, Object>) data.get("find_items_params");
            if (title != null) {
              // For {"title":"T","find_items_params":{"q":"x"}} the result is
              // {"q":"x","title":"T"}.
              data.put("title", title);
            }

            return data;
          }
        });
  }

  // ----------------------------------------------------------------------------------------------
}
