/*
 * Fetches address suggestions from a remote suggest endpoint and keeps a local, most-recent-first
 * history of entered addresses in user settings. The suggestion call builds a JSON body, sends it
 * through the cart API and unwraps the response to its list of suggestions; processObservable adds
 * logging, error conversion and subscription on the IO scheduler. Each history method rereads the
 * stored list from UserSettingsManager, so every lookup and insert works on the current saved
 * copy, and addToHistory writes the whole list back in one call.
 */
package com.brimeto.newCore.dataProviders;

import com.brimeto.core.UserSettingsManager;
import com.brimeto.newCore.BunnyServiceProvider;
import com.brimeto.newCore.jsonMirrors.dadata.SuggestAddressJM;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.RequestBody;

public class AddressDataProvider extends BaseDataProvider {

  private AddressDataProvider() {
  }

  /**
   * The holder class is initialized on the first call, so the single instance is created lazily
   * and exactly once by JVM class initialization.
   */
  public static AddressDataProvider getInstance() {
    return InstanceHolder.INSTANCE;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    // Throwing here keeps clone from producing a second instance of the singleton.
    throw new CloneNotSupportedException();
  }

  private static class InstanceHolder {
    private static final AddressDataProvider INSTANCE = new AddressDataProvider();
  }

  // ----------------------------------------------------------------------------------------------

  public Observable<ArrayList<SuggestAddressJM.Suggest>> suggestAddresses(final String query) {
    Map<String, Object> params = new HashMap<>();

    params.put("query", query);
    // Asks the service for at most 20 suggestions.
    params.put("count", 20);

    RequestBody body = toJsonBody(params);
    return processObservable(
        BunnyServiceProvider.getCartApi().suggestAddress(body)
            .flatMap(new Function<SuggestAddressJM, ObservableSource<ArrayList<SuggestAddressJM.Suggest>>>() {
              @Override
              public ObservableSource<ArrayList<SuggestAddressJM.Suggest>> apply(@NonNull SuggestAddressJM suggestAddressJM) throws Exception {
                // The suggestion list becomes the single emitted value; RxJava 2's just rejects
                // null, so a response without a suggestions list ends in an error instead.
                return Observable.just(suggestAddressJM.suggestions);
              }
            }));
  }

  // ----------------------------------------------------------------------------------------------

  /**
   * HISTORY
   */
  public ArrayList<String> getAddressHistory() {
    return UserSettingsManager.getInstance().getStringList(UserSettingsManager.SettingsKeys.ADDRESSES_HISTORY_LIST);
  }

  public boolean isInHistory(String address) {
    return indexInHistory(address) != -1;
  }

  public void addToHistory(String address) {
    // A null address throws here. Blank strings and entries already present (case-insensitive,
    // untrimmed) are not added, so an existing entry is not moved to the front. An input like
    // "street " that only matches once trimmed passes this check, and its old entry is then
    // removed below and re-added at the front.
    if (address.trim().equals("") || isInHistory(address)) {
      return;
    }

    address = address.trim();
    ArrayList<String> addressHistory = getAddressHistory();
    int index = indexInHistory(address);
    if(index != -1) {
      addressHistory.remove(index);
    }

    // Keeps the stored history at 100 entries or fewer: with 120 stored, the first 99 are kept and
    // the new address makes 100.
    if (addressHistory.size() > 99) {
      addressHistory = new ArrayList<>(addressHistory.subList(0, 99));
    }
    addressHistory.add(0, address);

    saveHistory(addressHistory);
  }

  private void saveHistory(ArrayList<String> addressHistory) {
    UserSettingsManager.getInstance().putStringList(UserSettingsManager.SettingsKeys.ADDRESSES_HISTORY_LIST, addressHistory);
  }

  /**
   * Linear, case-insensitive scan over a freshly loaded list that returns the first matching index
   * or -1; the input is compared as given, without trimming.
   */
  private int indexInHistory(String address) {
    ArrayList<String> addressHistory = getAddressHistory();

    for (int i = 0; i < addressHistory.size(); i++) {
      if (addressHistory.get(i).equalsIgnoreCase(address)) {
        return i;
      }
    }

    return -1;
  }

  // ----------------------------------------------------------------------------------------------
}
