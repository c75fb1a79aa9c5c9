/*
 * Supplies the checkout address screen with suggestion lists and address data. observeSearchText
 * turns text typed into an EditText into lists of AddressSuggestDTO: empty text loads saved
 * history, and other text asks AddressDataProvider for remote suggestions. A location entry is put
 * first whenever no remote suggestion is present, and the results go into a shared
 * BehaviorSubject. Labels, the current location and basket loading go through a weakly held
 * AddressProvider, with fixed fallbacks when it is absent. completeSuggestions ends the search and
 * completes the subject, so a later observeSearchText starts on a new subject.
 */
package com.brimeto.ui.fragments.checkout;

import android.widget.EditText;

import com.brimeto.core.CoreUtils;
import com.brimeto.newCore.dataProviders.AddressDataProvider;
import com.brimeto.newCore.dataProviders.NormalBasketDataProvider;
import com.brimeto.newCore.dataTransferObjects.AddressFragmentDTO;
import com.brimeto.newCore.dataTransferObjects.AddressSuggestDTO;
import com.brimeto.newCore.dataTransferObjects.BasketDTO;
import com.brimeto.newCore.jsonMirrors.dadata.SuggestAddressJM;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class AddressSuggestRepository {
    /**
     * Shared by observeSearchText and completeSuggestions; getSuggestSubject replaces it once it
     * has completed or failed.
     */
    private BehaviorSubject<ArrayList<AddressSuggestDTO>> suggestSubject;
    /**
     * The single live text-change subscription, so only the most recently observed EditText drives
     * the subject.
     */
    private Disposable searchDisposable;
    /**
     * Weak, so the repository does not keep the provider alive; provider-backed methods fall back
     * to defaults once it is gone.
     */
    private WeakReference<AddressProvider> provider = new WeakReference<AddressProvider>(null);

    public void setProvider(@NonNull AddressProvider provider) {
        this.provider = new WeakReference<>(provider);
    }

    @NonNull
    public String getAddressLabel() {
        return provider.get() != null ? provider.get().getAddressLabel() : "Адрес";
    }

    public String getCalculateLabel() {
        return provider.get() != null ? provider.get().getCalculateLabel() : "Рассчитать";
    }

    /**
     * Without a provider the observable fails at once; an empty location string from the provider
     * becomes a null currentAddress.
     */
    public Observable<AddressFragmentDTO> observeCurrentAddress() {
        return provider.get() != null ? provider.get().getCurrentLocation().map(toAddressFragment()) :
                Observable.error(new Throwable("Что-то пошло не так"));
    }

    /**
     * Returns the shared subject at once; because it is a BehaviorSubject, late subscribers still
     * get the latest list. Text is debounced by 300 ms and trimmed. When isEmptyList is true, the
     * first text to pass is skipped, which is the current content that RxBinding emits on
     * subscribe, so no initial load happens.
     */
    @NonNull
    public Observable<ArrayList<AddressSuggestDTO>> observeSearchText(@NonNull EditText editText, final boolean isEmptyList) {
        final BehaviorSubject<ArrayList<AddressSuggestDTO>> subject = getSuggestSubject();
        // switchMap drops a lookup still running when newer text arrives, so a slow reply for old
        // text cannot overwrite newer results. Lookup errors already become empty lists in
        // searchSuggestions, so a failed request does not end the chain.
        com.jakewharton.rxbinding2.widget.RxTextView.textChangeEvents(editText)
                .debounce(300, TimeUnit.MILLISECONDS)
                .map(new Function<com.jakewharton.rxbinding2.widget.TextViewTextChangeEvent, String>() {
                    @Override
                    public String apply(@NonNull com.jakewharton.rxbinding2.widget.TextViewTextChangeEvent event) throws Exception {
                        return event.text().toString().trim();
                    }
                })
                .skip(isEmptyList ? 1 : 0)
                .switchMap(searchSuggestions())
                .flatMap(ensureLocationEntry())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ArrayList<AddressSuggestDTO>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Disposes the subscription from an earlier call before recording this
                        // one.
                        if (searchDisposable != null)
                            searchDisposable.dispose();
                        searchDisposable = d;
                    }

                    @Override
                    public void onNext(ArrayList<AddressSuggestDTO> value) {
                        publish(value);
                    }

                    private void publish(ArrayList<AddressSuggestDTO> value) {
                        if (subject != null)
                           subject.onNext(value);
                    }

                    // Only logs the error. The subject is not failed, so its subscribers stay
                    // attached, but this chain delivers no more lists.
                    @Override
                    public void onError(Throwable e) {
                        CoreUtils.logDebug(ServiceAddressFragment.class.getSimpleName(), e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
        return subject;
    }

    @NonNull
    private BehaviorSubject<ArrayList<AddressSuggestDTO>> getSuggestSubject() {
        // A terminated BehaviorSubject ignores further onNext calls, so a completed or failed one
        // is replaced with a fresh subject.
        if (suggestSubject == null || suggestSubject.hasThrowable() || suggestSubject.hasComplete()) {
            suggestSubject =  BehaviorSubject.create();
        }
        return suggestSubject;
    }

    /**
     * Stops the text subscription before completing the subject, so no list can be emitted after
     * onComplete.
     */
    public void completeSuggestions() {
        final BehaviorSubject<ArrayList<AddressSuggestDTO>> subject = getSuggestSubject();
        if (searchDisposable != null) {
            searchDisposable.dispose();
            searchDisposable = null;
        }
        if (subject != null)
            subject.onComplete();
    }

    @NonNull
    public Observable<BasketDTO> loadBasketForAddress(String address) {
        // With a provider, every basket it emits also adds address to history. Without one, the
        // basket is fetched from NormalBasketDataProvider without the address, and nothing is
        // saved.
        return provider.get() != null ?
                provider.get().fetchBasket(address).doOnNext(saveAddressToHistory(address)) :
                NormalBasketDataProvider.getInstance().fetchBasket();
    }

    private Function<String, AddressFragmentDTO> toAddressFragment() {
        return new Function<String, AddressFragmentDTO>() {
            @Override
            public AddressFragmentDTO apply(@NonNull String s) throws Exception {
                AddressFragmentDTO suggest = new AddressFragmentDTO();
                // Maps an empty location to null, so callers test for null rather than for an
                // empty string.
                if (!s.equals(""))
                    suggest.currentAddress = s;
                else
                    suggest.currentAddress = null;
                return suggest;
            }
        };
    }

    @NonNull
    public Observable<String> getCurrentLocation() {
        // Observable.just reads CoreUtils.getCurrentAddress() on the calling thread when this
        // method runs; subscribeOn only moves delivery of that value to a new thread.
        return Observable.just(CoreUtils.getCurrentAddress()).subscribeOn(Schedulers.newThread());
    }

    @NonNull
    private Observable<ArrayList<AddressSuggestDTO>> loadSuggestions(@NonNull String phrase) {
        // An empty phrase means history. Otherwise each remote suggestion becomes a SUGGEST item,
        // and its isInHistory flag decides whether the adapter gives it the history row style.
        return phrase.equals("") ? loadHistory() : AddressDataProvider.getInstance().suggestAddresses(phrase).map(
                new Function<ArrayList<SuggestAddressJM.Suggest>, ArrayList<AddressSuggestDTO>>() {
                    @Override
                    public ArrayList<AddressSuggestDTO> apply(@NonNull ArrayList<SuggestAddressJM.Suggest> suggests) throws Exception {
                        ArrayList<AddressSuggestDTO> dtoList = new ArrayList<>();
                        for (SuggestAddressJM.Suggest suggest : suggests) {
                            AddressSuggestDTO dto = new AddressSuggestDTO();
                            dto.address = suggest.value;
                            dto.isInHistory = AddressDataProvider.getInstance().isInHistory(suggest.value);
                            dto.type = AddressSuggestDTO.Type.SUGGEST;
                            dtoList.add(dto);
                        }
                        return dtoList;
                    }
                });
    }

    @NonNull
    private Observable<ArrayList<AddressSuggestDTO>> loadHistory() {
        // The history is read when this method is called, and every entry becomes a HISTORY item
        // with isInHistory set.
        return Observable.just(AddressDataProvider.getInstance().getAddressHistory()).map(
                new Function<ArrayList<String>, ArrayList<AddressSuggestDTO>>() {
                    @Override
                    public ArrayList<AddressSuggestDTO> apply(@NonNull ArrayList<String> suggests) throws Exception {
                        ArrayList<AddressSuggestDTO> dtoList = new ArrayList<>();
                        for (String suggest : suggests) {
                            AddressSuggestDTO dto = new AddressSuggestDTO();
                            dto.address = suggest;
                            dto.isInHistory = true;
                            dto.type = AddressSuggestDTO.Type.HISTORY;
                            dtoList.add(dto);
                        }
                        return dtoList;
                    }
                });
    }

    public Observable<String> getLocationAddress() {
        return getCurrentLocation().map(new Function<String, String>() {
            @Override
            public String apply(@NonNull String s) throws Exception {
                // Turns an empty location into an error, so subscribers get onError instead of an
                // empty address.
                if (s.equals(""))
                    throw new Exception("Не удалось определить местоположение!");
                return s;
            }
        });
    }

    @NonNull
    private Consumer<BasketDTO> saveAddressToHistory(final String address) {
        return new Consumer<BasketDTO>() {
            @Override
            public void accept(@NonNull BasketDTO basketDTO) throws Exception {
                // addToHistory is called once for each basket the provider emits.
                AddressDataProvider.getInstance().addToHistory(address);
            }
        };
    }

    @NonNull
    private Function<String, ObservableSource<ArrayList<AddressSuggestDTO>>> searchSuggestions() {
        return new Function<String, ObservableSource<ArrayList<AddressSuggestDTO>>>() {
            @Override
            public ObservableSource<ArrayList<AddressSuggestDTO>> apply(@NonNull String text) throws Exception {
                // A failed lookup is logged and replaced with an empty list, which
                // ensureLocationEntry then turns into a list holding only the location entry.
                return loadSuggestions(text).onErrorReturn(new Function<Throwable, ArrayList<AddressSuggestDTO>>() {
                    @Override
                    public ArrayList<AddressSuggestDTO> apply(@NonNull Throwable e) throws Exception {
                        CoreUtils.logDebug(ServiceAddressFragment.class.getSimpleName(), e.getMessage());
                        return new ArrayList<>();
                    }
                });
            }
        };
    }

    public void clearCache() {
        NormalBasketDataProvider.getInstance().resetMultiChannelFlags();
    }

    @NonNull
    private Function<ArrayList<AddressSuggestDTO>, ObservableSource<ArrayList<AddressSuggestDTO>>> ensureLocationEntry() {
        return new Function<ArrayList<AddressSuggestDTO>, ObservableSource<ArrayList<AddressSuggestDTO>>>() {
            @Override
            public ObservableSource<ArrayList<AddressSuggestDTO>> apply(@NonNull ArrayList<AddressSuggestDTO> list) throws Exception {
                // Example: empty text with three history entries has no SUGGEST item, so a
                // LOCATION item with a null address goes to index 0, giving four rows. Two remote
                // suggestions pass through unchanged. The list is modified in place.
                if (!hasSuggestions(list)) {
                    AddressSuggestDTO dto = new AddressSuggestDTO();
                    dto.address = null;
                    dto.type = AddressSuggestDTO.Type.LOCATION;
                    list.add(0, dto);
                }
                return Observable.just(list);
            }
        };
    }

    /**
     * True only if at least one item is of type SUGGEST; an empty list, or one holding only
     * HISTORY or LOCATION items, gives false.
     */
    private boolean hasSuggestions(@NonNull ArrayList<AddressSuggestDTO> list) {
        if (!list.isEmpty()) {
            for (AddressSuggestDTO dto : list) {
                if (dto.type.equals(AddressSuggestDTO.Type.SUGGEST))
                    return true;
            }
            return false;
        } else
            return false;
    }

    /**
     * Provides the two labels, a basket fetch for a chosen address, and the current location as a
     * string, where an empty string means no location was found.
     */
    public interface AddressProvider {
        @NonNull
        String getAddressLabel();

        @NonNull
        String getCalculateLabel();

        @NonNull
        Observable<BasketDTO> fetchBasket(@NonNull String location);

        @NonNull
        Observable<String> getCurrentLocation();
    }
}
