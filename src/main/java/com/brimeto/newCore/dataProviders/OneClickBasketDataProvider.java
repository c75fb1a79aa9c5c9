/*
 * Builds RxJava steps that change the delivery settings of the one-click basket, one setting per
 * step. Each public method returns a Function meant for flatMap on a BasketDTO stream. When the
 * basket already holds the requested value, the step re-emits the input unchanged. Otherwise it
 * sends the basket through the function from buildUnblockFunction, then makes the matching server
 * call for the basket's basket3Id, and on success copies the new value into that same BasketDTO.
 * updateBasketStatus is the exception: it emits the server's StatusOnlyJM and leaves the DTO
 * untouched. One instance, created lazily by a holder class, serves every caller.
 */
package com.brimeto.newCore.dataProviders;

import com.brimeto.core.CoreUtils;
import com.brimeto.newCore.dataTransferObjects.BasketDTO;
import com.brimeto.newCore.jsonMirrors.StatusOnlyJM;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import java.util.Date;

public class OneClickBasketDataProvider extends BaseBasketDataProvider {

    /**
     * The constructor is private, so getInstance is the only way to get an instance.
     */
    private OneClickBasketDataProvider() {
    }

    /**
     * The JVM initializes InstanceHolder once, on the first call here, so every caller gets the
     * same object without explicit locking.
     */
    public static OneClickBasketDataProvider getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Blocks copying the single instance through clone().
        throw new CloneNotSupportedException();
    }

    @Override
    protected final BasketType getBasketType() {
        return BasketType.ONE_CLICK;
    }

    /**
     * Returns a step that switches the basket to another delivery offer; a null deliveryOfferId
     * clears the current choice.
     */
    public Function<BasketDTO, ObservableSource<BasketDTO>> updateDeliveryOffer(final String deliveryOfferId)
    {
        return new Function<BasketDTO, ObservableSource<BasketDTO>>()
        {
            @Override
            public ObservableSource<BasketDTO> apply(final BasketDTO input) throws Exception
            {
                // Only a non-null id equal to the stored one skips the server; a null id always
                // goes through to clearing.
                if (deliveryOfferId != null && deliveryOfferId.equals(input.deliveryOfferId)) {
                    return Observable.just(input);
                }
                else {
                    // The basket first goes through the unblock function, and the offer is
                    // selected on whatever BasketDTO that function emits.
                    return Observable.just(input)
                            .flatMap(buildUnblockFunction())
                            .flatMap(new Function<BasketDTO, ObservableSource<BasketDTO>>() {
                                @Override
                                public ObservableSource<BasketDTO> apply(final BasketDTO basketDTO) throws Exception {
                                    return selectDeliveryOffer(basketDTO.basket3Id, deliveryOfferId)
                                            .map(new Function<StatusOnlyJM, BasketDTO>() {
                                                @Override
                                                public BasketDTO apply(StatusOnlyJM statusOnly) throws Exception {
                                                    // The local fields change only after the server call
                                                    // emits, so a failed call leaves the DTO as it was.
                                                    // Trace: with id "A" and an address set, the type
                                                    // becomes "delivery"; with "A", no address and a
                                                    // pickup location, it becomes "pickup"; with null,
                                                    // all five fields are cleared.
                                                    if (deliveryOfferId == null) {
                                                        basketDTO.deliveryOfferId = null;
                                                        basketDTO.deliveryType = null;
                                                        basketDTO.pickupLocationId = null;
                                                        basketDTO.pickupDateTimeAvailable = null;
                                                        basketDTO.deliveryDate = null;
                                                    } else if (basketDTO.deliveryAddress != null) {
                                                        //delivery
                                                        basketDTO.deliveryType = "delivery";
                                                        basketDTO.deliveryOfferId = deliveryOfferId;
                                                        // Each branch drops the stored delivery date, so a
                                                        // date picked for the old offer is never kept.
                                                        basketDTO.deliveryDate = null;
                                                    } else if (basketDTO.pickupLocationId != null) {
                                                        // pickup
                                                        basketDTO.deliveryType = "pickup";
                                                        basketDTO.deliveryOfferId = deliveryOfferId;
                                                        basketDTO.deliveryDate = null;
                                                    } else {
                                                        basketDTO.deliveryOfferId = deliveryOfferId;
                                                        basketDTO.deliveryDate = null;
                                                    }
                                                    // With neither an address nor a pickup location, the
                                                    // new offer is stored, but the delivery type keeps its
                                                    // old value.
                                                    return basketDTO;
                                                }
                                            });
                                }
                            });
                }
            }
        };
    }

    /**
     * Returns a step that stores a new delivery address on the server and in the DTO; a null
     * address always goes to the server.
     */
    public Function<BasketDTO, Observable<BasketDTO>> updateDeliveryAddress(final String deliveryAddress)
    {
        return new Function<BasketDTO, Observable<BasketDTO>>()
        {
            @Override
            public Observable<BasketDTO> apply(final BasketDTO input) throws Exception
            {
                // The current value is read through getDeliveryAddress(), but the new value is
                // written to the deliveryAddress field.
                if (deliveryAddress != null && deliveryAddress.equals(input.getDeliveryAddress())) {
                    return Observable.just(input);
                }
                else {
                    return Observable.just(input)
                            .flatMap(buildUnblockFunction())
                            .flatMap(new Function<BasketDTO, ObservableSource<BasketDTO>>() {
                                @Override
                                public ObservableSource<BasketDTO> apply(final BasketDTO basketDTO) throws Exception {
                                    return setAddress(basketDTO.basket3Id, deliveryAddress)
                                            .map(new Function<StatusOnlyJM, BasketDTO>() {
                                                @Override
                                                public BasketDTO apply(StatusOnlyJM statusOnly) throws Exception {
                                                    // The address is copied even when it is null.
                                                    basketDTO.deliveryAddress = deliveryAddress;
                                                    // The type becomes "delivery" only when an offer is
                                                    // already chosen; otherwise it keeps its previous
                                                    // value.
                                                    if (basketDTO.deliveryOfferId != null) {
                                                        //delivery
                                                        basketDTO.deliveryType = "delivery";
                                                    }
                                                    return basketDTO;
                                                }
                                            });
                                }
                            });
                }
            }
        };
    }

    /**
     * Returns a step that sets the delivery date, treating two dates as equal when both map to the
     * same startOfDay value.
     */
    public Function<BasketDTO, ObservableSource<BasketDTO>> updateDeliveryDate(final Date deliveryDate)
    {
        return new Function<BasketDTO, ObservableSource<BasketDTO>>()
        {
            @Override
            public ObservableSource<BasketDTO> apply(final BasketDTO input) throws Exception
            {
                Date inputDate = input.getDeliveryDate();
                // A basket with no date yet always goes on to the server call.
                if (inputDate != null) inputDate = CoreUtils.startOfDay(inputDate);

                final Date outputDate = CoreUtils.startOfDay(deliveryDate);
                // Only the millisecond values of the two startOfDay results are compared, so any
                // time of day within the same day counts as the same date.
                if (inputDate != null && inputDate.getTime() == outputDate.getTime()) {
                    return Observable.just(input);
                }
                else {
                    return Observable.just(input)
                            .flatMap(buildUnblockFunction())
                            .flatMap(new Function<BasketDTO, ObservableSource<BasketDTO>>() {
                                @Override
                                public ObservableSource<BasketDTO> apply(final BasketDTO basketDTO) throws Exception {
                                    return setDeliveryDate(basketDTO.basket3Id, deliveryDate)
                                            .map(new Function<StatusOnlyJM, BasketDTO>() {
                                                @Override
                                                public BasketDTO apply(StatusOnlyJM statusOnly) throws Exception {
                                                    // The raw argument is stored, not its startOfDay
                                                    // value.
                                                    basketDTO.deliveryDate = deliveryDate;
                                                    return basketDTO;
                                                }
                                            });
                                }
                            });
                }
            }
        };
    }

    /**
     * Returns a step that sets the delivery interval; unlike the other steps, it has no same-value
     * check, so each use makes the server call.
     */
    public Function<BasketDTO, ObservableSource<BasketDTO>> updateDeliveryInterval(final String intervalId)
    {
        return new Function<BasketDTO, ObservableSource<BasketDTO>>()
        {
            @Override
            public ObservableSource<BasketDTO> apply(final BasketDTO input) throws Exception
            {
                return Observable.just(input)
                        .flatMap(buildUnblockFunction())
                        .flatMap(new Function<BasketDTO, ObservableSource<BasketDTO>>() {
                            @Override
                            public ObservableSource<BasketDTO> apply(final BasketDTO basketDTO) throws Exception {
                                return setDeliveryInterval(basketDTO.basket3Id, intervalId)
                                        .map(new Function<StatusOnlyJM, BasketDTO>() {
                                            @Override
                                            public BasketDTO apply(StatusOnlyJM statusOnly) throws Exception {
                                                basketDTO.deliveryIntervalId = intervalId;
                                                return basketDTO;
                                            }
                                        });
                            }
                        });
            }
        };
    }

    public Function<BasketDTO, ObservableSource<BasketDTO>> updatePickupDateTime(final Date pickupDate)
    {
        // The string is built once, when the step is created, and is reused for every basket it
        // handles; the pattern gives date, a literal T, time to the second, then the zone offset.
        final String pickupDateTime = CoreUtils.formatDate(pickupDate, "yyyy-MM-dd'T'HH:mm:ssZ");
        return new Function<BasketDTO, ObservableSource<BasketDTO>>()
        {
            @Override
            public ObservableSource<BasketDTO> apply(final BasketDTO input) throws Exception
            {
                // Date.equals compares millisecond values, so only the exact same instant skips
                // the server.
                if (pickupDate.equals(input.pickupDateTimeAvailable)) {
                    return Observable.just(input);
                }
                else {
                    return Observable.just(input)
                            .flatMap(buildUnblockFunction())
                            .flatMap(new Function<BasketDTO, ObservableSource<BasketDTO>>() {
                                @Override
                                public ObservableSource<BasketDTO> apply(final BasketDTO basketDTO) throws Exception {
                                    return setPickupDatetime(basketDTO.basket3Id, pickupDateTime)
                                            .map(new Function<StatusOnlyJM, BasketDTO>() {
                                                @Override
                                                public BasketDTO apply(StatusOnlyJM statusOnly) throws Exception {
                                                    // The DTO keeps the Date object, while the server
                                                    // gets the formatted string.
                                                    basketDTO.pickupDateTimeAvailable = pickupDate;
                                                    return basketDTO;
                                                }
                                            });
                                }
                            });
                }
            }
        };
    }

    /**
     * Returns a step that selects a pickup location for the basket and emits the server's status
     * reply; the BasketDTO is not updated here.
     */
    public Function<BasketDTO, ObservableSource<StatusOnlyJM>> updateBasketStatus(final String pickupLocationId)
    {
        return new Function<BasketDTO, ObservableSource<StatusOnlyJM>>() {
            @Override
            public ObservableSource<StatusOnlyJM> apply(final BasketDTO input) throws Exception
            {
                return Observable.just(input)
                        .flatMap(buildUnblockFunction())
                        .flatMap(new Function<BasketDTO, ObservableSource<StatusOnlyJM>>() {
                            @Override
                            public ObservableSource<StatusOnlyJM> apply(final BasketDTO basketDTO) throws Exception {
                                // The call runs on the BasketDTO emitted by the unblock function,
                                // using its basket3Id.
                                return selectPickupLocation(basketDTO.basket3Id, pickupLocationId);
                            }
                        });
            }
        };
    }

    private static class InstanceHolder
    {
        private static final OneClickBasketDataProvider INSTANCE = new OneClickBasketDataProvider();
    }
}
