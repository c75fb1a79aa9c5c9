/*
 * Connects the availabilities screen to an AvailabilitiesProducer held through a weak reference,
 * so the producer has to be kept alive elsewhere. observeData copies the producer's three lists
 * into one AvailabilitiesData at call time. It wraps that data, or any exception thrown while
 * reading the lists, in an Observable. produceLine routes a tapped line to the producer's add
 * method for its DTO subtype and returns that Single unchanged.
 */
package com.brimeto.ui.fragments.basket.newBasket;

import com.brimeto.core.CoreUtils;
import com.brimeto.newCore.dataProviders.NormalBasketDataProvider;
import com.brimeto.newCore.dataTransferObjects.BasketItemDTO;
import com.brimeto.newCore.dataTransferObjects.BasketLineDTO;
import com.brimeto.newCore.dataTransferObjects.BasketServiceDTO;
import com.brimeto.newCore.dataTransferObjects.BasketWarrantyDTO;
import com.brimeto.ui.fragments.basket.newBasket.model.AvailabilitiesData;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class AvailabilitiesPresenter {

    private WeakReference<AvailabilitiesProducer> producerRef;

    public AvailabilitiesPresenter() {
        producerRef = new WeakReference<>(null);
    }

    public void setProducer(AvailabilitiesProducer producer) {
        producerRef = new WeakReference<>(producer);
    }

    public String getTitle() {
        AvailabilitiesProducer producer = producerRef.get();
        // Falls back to a fixed default title when no producer is set or the producer has been
        // collected.
        return producer != null ? producer.getTitle() : "Услуги и сервисы";
    }

    public Observable<AvailabilitiesData> observeData() {
        Observable<AvailabilitiesData> result;
        try {
            // Without a producer the lists are left unassigned.
            AvailabilitiesData data = new AvailabilitiesData();
            AvailabilitiesProducer producer = producerRef.get();
            if (producer != null) {
                data.services = producer.getServices();
                data.warranties = producer.getWarranties();
                data.items = producer.getGifts();
            }

            result = Observable.just(data);
        } catch (Exception e) {
            // An exception from a producer getter becomes an error emission, which the fragment
            // shows as ERROR.
            result = Observable.error(e);
        }

        return result;
    }

    public Single<?> produceLine(BasketLineDTO line) {
        CoreUtils.logDebug(AvailabilitiesPresenter.class.getSimpleName(), "!!!Producer.get is " + producerRef.get());
        AvailabilitiesProducer producer = producerRef.get();
        if (producer != null) {
            if (line instanceof BasketServiceDTO) {
                return producer.addServiceItem((BasketServiceDTO) line);
            } else if (line instanceof BasketWarrantyDTO) {
                return producer.addWarrantyItem((BasketWarrantyDTO) line);
            } else if (line instanceof BasketItemDTO) {
                return producer.addGiftItem((BasketItemDTO) line);
            }
        }

        // Reached when the producer is gone or the line is none of the three handled subtypes; the
        // fragment shows this message inline.
        return Single.error(new Throwable("Что-то пошло не так"));
    }

    public void clearProviderState() {
        // Called by the fragment after it shows the multichannel dialog; it resets the flags on
        // the shared basket provider.
        NormalBasketDataProvider.getInstance().resetMultiChannelFlags();
    }

    /**
     * Supplies the three sections and the add actions. Each add returns a Single whose success
     * makes the fragment navigate back.
     */
    public interface AvailabilitiesProducer {
        String getTitle();

        ArrayList<BasketServiceDTO> getServices();

        ArrayList<BasketWarrantyDTO> getWarranties();

        ArrayList<BasketItemDTO> getGifts();

        Single<?> addServiceItem(BasketServiceDTO service);

        Single<?> addWarrantyItem(BasketWarrantyDTO warranty);

        Single<?> addGiftItem(BasketItemDTO item);
    }
}
