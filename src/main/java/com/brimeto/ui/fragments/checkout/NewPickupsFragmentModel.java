/*
 * Holds the state behind a list of pickup points. It fetches points through a callbacks object
 * supplied by the host, cleans them and caches them in a BehaviorSubject. On each load it filters
 * the list by point type and payment options, counts each type and sorts by date or cost.
 * applyFilters and applySortType store the new settings and then reload; the filter function reads
 * the fields when it runs, so each load uses the current settings. The comparators share
 * compareByDate, compareByPrice and compareByType, which break ties by distance from the
 * PickupLocationStore location when distanceSortEnabled is set. The class also supplies an address
 * provider that reads and refreshes the basket through NormalBasketDataProvider.
 */
package com.brimeto.ui.fragments.checkout;

import com.brimeto.core.CoreUtils;
import com.brimeto.newCore.dataProviders.NormalBasketDataProvider;
import com.brimeto.newCore.dataTransferObjects.BasketDTO;
import com.brimeto.newCore.dataTransferObjects.PickupPointDTO;
import com.brimeto.newCore.jsonMirrors.StatusOnlyJM;

import io.reactivex.Observable;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;

public class NewPickupsFragmentModel {

    /**
     * Set through setPickupsSource. Without it, loads and selection return error Observables and
     * needsTakeHereButton returns false.
     */
    public interface PickupsFragmentCallbacks {
        Observable<ArrayList<PickupPointDTO>> requestPickups();
        Observable<StatusOnlyJM> pickupPointSelected(PickupPointDTO selectedPickup);
        boolean needDrawTakeHereButton();
    }

    public enum SortType {BY_DATE, BY_COST};

    private PickupsFragmentCallbacks pickupsSource;
    /**
     * Read by the filter function each time it runs, so a change only takes effect on the next
     * load.
     */
    private SortType sortType = SortType.BY_DATE;

    /**
     * When true, compareByDate and compareByPrice replace a tie (same day of year, or equal price)
     * with a comparison of distance from the stored location.
     */
    private boolean distanceSortEnabled = false;
    private boolean showShops = true, showPickupPoints = true, showPostomats = true;
    private boolean payCash = true, payCard = true, payInvoice = true, payGiftCard = true;
    /**
     * True from applyFilters until the next filter pass finishes. While it is true, points must
     * also pass matchesPayment; otherwise only the type flags decide. refiltered stays true after
     * the first such pass, so a later sort change turns payment filtering back on.
     */
    private boolean refilterPending = false;
    private boolean refiltered = false;
    /**
     * Rewritten by each filter pass. They count every point of a known type, including points that
     * the flags then hide.
     */
    private int shopCount = 0;
    private int pickupPointCount = 0;
    private int postomatCount = 0;

    private final AddressSuggestRepository.AddressProvider searchHelper = createSearchHelper();
    /**
     * Holds the cleaned list after the first successful fetch; getSubject replaces it once it has
     * terminated.
     */
    private BehaviorSubject<ArrayList<PickupPointDTO>> pickupsSubject;

    public void setPickupsSource(PickupsFragmentCallbacks pickupsSource) {
        this.pickupsSource = pickupsSource;
    }

    public AddressSuggestRepository.AddressProvider getSearchHelper() {
        return searchHelper;
    }

    public int getShopCount() {
        return shopCount;
    }

    public int getPickupPointCount() {
        return pickupPointCount;
    }

    public int getPostomatCount() {
        return postomatCount;
    }

    public boolean isRefiltered() {
        return refiltered;
    }

    /**
     * Runs either the cached list or a fresh fetch through the filter function. Subscribing also
     * updates the counts and the refilter flags.
     */
    public Observable<ArrayList<PickupPointDTO>> loadFilteredPickups() {
        return getPickups().map(buildFilterFunction());
    }

    /**
     * Returns the cleaned list as cached or fetched, with no type filtering, counting or sorting.
     */
    public Observable<ArrayList<PickupPointDTO>> loadPickups() {
        return getPickups();
    }

    /**
     * Setting refilterPending makes the next filter pass apply the payment checks. The pass then
     * clears the flag and sets refiltered.
     */
    public Observable applyFilters(boolean showShops, boolean showPickupPoints, boolean showPostomats,
                                   boolean payCash, boolean payCard, boolean payInvoice, boolean payGiftCard) {
        this.showShops = showShops;
        this.showPickupPoints = showPickupPoints;
        this.showPostomats = showPostomats;
        this.payCash = payCash;
        this.payCard = payCard;
        this.payInvoice = payInvoice;
        this.payGiftCard = payGiftCard;
        refilterPending = true;
        return loadFilteredPickups();
    }

    public Observable<ArrayList<PickupPointDTO>> applySortType(SortType sortType) {
        this.sortType = sortType;
        // Payment filtering is re-armed only if it has already run once. Before that, a sort
        // change keeps the type-only filtering.
        if (refiltered) {
            refilterPending = true;
        }
        return loadFilteredPickups();
    }


    public void setDistanceSortEnabled(boolean enabled) {
        this.distanceSortEnabled = enabled;
    }

    public SortType getSortType() {
        return sortType;
    }

    /**
     * Anonymous provider whose labels are fixed strings and whose data calls go to the
     * NormalBasketDataProvider singleton.
     */
    private AddressSuggestRepository.AddressProvider createSearchHelper() {

        return new AddressSuggestRepository.AddressProvider() {

            @Override
            public String getAddressLabel() {
                return "Введите адрес";
            }

            @Override
            public String getCalculateLabel() {
                return "Применить";
            }

            @Override
            public Observable<String> getCurrentLocation() {
                // Fetches the basket, applies the provider's delivery function, and emits
                // serviceAddress, turning null into an empty string.
                return NormalBasketDataProvider.getInstance()
                        .fetchBasket()
                        .flatMap(NormalBasketDataProvider.getInstance().buildDeliveryFunction())
                        .map(new Function<BasketDTO, String>() {
                            @Override
                            public String apply(BasketDTO basketDTO) throws Exception {

                                String serviceAddress = basketDTO.serviceAddress;
                                if (serviceAddress == null)
                                    serviceAddress = "";

                                return serviceAddress;
                            }
                        });
            }

            @Override
            public Observable<BasketDTO> fetchBasket(String s) {
                // A null or empty argument yields an error Observable with a message. Any other
                // value fetches the basket and applies the refresh function.
                if( s== null || s.equals(""))
                    return Observable.error(new Throwable("Введите ближайшую точку самовыоза"));

                return NormalBasketDataProvider
                        .getInstance().fetchBasket()
                        .flatMap(NormalBasketDataProvider.getInstance().buildBasketRefreshFunction());
            }
        };
    }

    /**
     * Pure delegation to the host. With no host the result is an error Observable, so callers must
     * handle onError.
     */
    public Observable<StatusOnlyJM> selectPickupPoint(PickupPointDTO selectedPickup) {
        if (pickupsSource != null) {
            return pickupsSource.pickupPointSelected(selectedPickup);
        }
        else {
            return Observable.error(new Throwable("Что-то пошло не так"));
        }
    }

    public boolean isShowShops() {
        return showShops;
    }

    public boolean isShowPickupPoints() {
        return showPickupPoints;
    }

    public boolean isShowPostomats() {
        return showPostomats;
    }

    public boolean isPayCash() {
        return payCash;
    }

    public boolean isPayCard() {
        return payCard;
    }

    public boolean isPayInvoice() {
        return payInvoice;
    }

    public boolean isPayGiftCard() {
        return payGiftCard;
    }

    public boolean needsTakeHereButton() {
        return pickupsSource != null && pickupsSource.needDrawTakeHereButton();
    }

    /**
     * Searches only the cached list and never starts a fetch. It returns null when nothing is
     * cached or no id matches, including when pickupId is null.
     */
    public PickupPointDTO findPickupById(String pickupId) {
        PickupPointDTO result = null;

        if (getSubject().hasValue() && getSubject().getValue() != null) {
            for (PickupPointDTO pickup : getSubject().getValue()) {
                if (pickup.id.equals(pickupId)) {
                    result = pickup;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * ArrayList.clone gives a shallow copy, so the caller's list keeps its order while the
     * elements are shared. The sort ignores distanceSortEnabled and uses distance alone.
     */
    public ArrayList<PickupPointDTO> sortPickupsByDistance(ArrayList<PickupPointDTO> pickups) {
        ArrayList<PickupPointDTO> sortedPickups = (ArrayList<PickupPointDTO>)pickups.clone();
        Collections.sort(sortedPickups, new DistanceComparator());

        return sortedPickups;
    }

    /* internals */

    private BehaviorSubject<ArrayList<PickupPointDTO>> getSubject() {

        // A BehaviorSubject that has errored or completed cannot take new values, so a fresh one
        // is made in those cases as well as on first use.
        if (pickupsSubject == null || pickupsSubject.hasThrowable() || pickupsSubject.hasComplete())
            pickupsSubject = BehaviorSubject.create();
        return pickupsSubject;
    }

    private Observable<ArrayList<PickupPointDTO>> getPickups() {

        final BehaviorSubject<ArrayList<PickupPointDTO>> subject = getSubject();

        // A cache hit is emitted straight away with Observable.just and does not call the host
        // again.
        if (subject.hasValue() && subject.getValue() != null) {
            return Observable.just(subject.getValue());
        }
        else if (pickupsSource != null) {
            // The host's list is changed in place. Points that fail validate() and points with
            // null paymentTypes are removed before caching, so matchesPayment can iterate
            // paymentTypes without a null check. Each emission replaces the cached value.
            return pickupsSource.requestPickups()
                    .doOnNext(new Consumer<ArrayList<PickupPointDTO>>() {
                        @Override
                        public void accept(ArrayList<PickupPointDTO> pickupPointDTOS) throws Exception {

                            for (Iterator<PickupPointDTO> iterator = pickupPointDTOS.iterator(); iterator.hasNext(); ) {
                                PickupPointDTO pickupPointDTO = iterator.next();

                                if (!pickupPointDTO.validate())
                                    iterator.remove();

                                else if (pickupPointDTO.paymentTypes == null)
                                    iterator.remove();
                            }

                            subject.onNext(pickupPointDTOS);
                        }
                    });
        }
        else {
            return Observable.error(new Throwable("Что-то пошло не так"));
        }
    }

    private enum TypeOfPoint { SHOPS, PICKUPPOINT, POSTOMAT }

    /**
     * The returned function closes over the model and reads the flags, sortType and
     * refilterPending at the moment it is applied, not when it is built.
     */
    private Function<ArrayList<PickupPointDTO>, ArrayList<PickupPointDTO>> buildFilterFunction() {
        return new Function<ArrayList<PickupPointDTO>, ArrayList<PickupPointDTO>>() {
            @Override
            public ArrayList<PickupPointDTO> apply(@NonNull ArrayList<PickupPointDTO> pickups) throws Exception {

                ArrayList<PickupPointDTO> wasSorted = new ArrayList<>();

                // Counts restart on every pass. Points whose type is null or not one of the listed
                // strings are neither counted nor kept.
                shopCount = 0;
                pickupPointCount = 0;
                postomatCount = 0;
                for (PickupPointDTO pickupPoint : pickups) {
                    if( pickupPoint.type != null) {
                        switch (pickupPoint.type) {
                            case "shop":
                            case "store":
                                shopCount++;
                                // Example: with showShops true and no pending refilter, a "store"
                                // point is kept without checking its payments. With a pending
                                // refilter it is kept only if matchesPayment is true.
                                if (showShops && !refilterPending) {
                                    wasSorted.add(pickupPoint);
                                } else if (showShops
                                        && matchesPayment(pickupPoint.paymentTypes, payCash, payCard, payInvoice, payGiftCard, TypeOfPoint.PICKUPPOINT)) {
                                    wasSorted.add(pickupPoint);
                                }
                                break;
                            case "postamat":
                            case "streetpostamat":
                                postomatCount++;
                                if (showPostomats && !refilterPending) {
                                    wasSorted.add(pickupPoint);
                                } else if (showPostomats
                                        && matchesPayment(pickupPoint.paymentTypes, payCash, payCard, payInvoice, payGiftCard, TypeOfPoint.POSTOMAT)) {
                                    wasSorted.add(pickupPoint);
                                }
                                break;
                            case "pickuppoint":
                            case "terminal":
                                pickupPointCount++;
                                if (showPickupPoints && !refilterPending) {
                                    wasSorted.add(pickupPoint);
                                } else if (showPickupPoints
                                        && matchesPayment(pickupPoint.paymentTypes, payCash, payCard, payInvoice, payGiftCard, TypeOfPoint.PICKUPPOINT)) {
                                    wasSorted.add(pickupPoint);
                                }
                                break;
                        }
                    }
                }

                // Sorts the new list in place, so the source list and the cache keep their order.
                switch (sortType){
                    case BY_COST:
                        Collections.sort(wasSorted, new PriceSortComparator());
                        break;
                    case BY_DATE:
                    default:
                        Collections.sort(wasSorted, new DateSortComparator());
                }

                // Clearing here limits each applyFilters call to one filtered pass. Later loads
                // without a new call keep only the type flags.
                if (refilterPending) {
                    refiltered = true;
                    refilterPending = false;
                }

                return wasSorted;
            }
        };
    }

    /**
     * Maps payment tokens, case-insensitively, onto four offered flags and ignores unknown tokens.
     * If no option is requested, it returns true. Otherwise it returns true when any requested
     * option is offered. Example: payCash requested and the point lists "COD" gives true; only
     * payCard requested and the point lists only "fin" gives false. Every TypeOfPoint value leads
     * to the same result in both branches.
     */
    private boolean matchesPayment(ArrayList<String> payments, boolean payCash, boolean payCard, boolean payInvoice, boolean payGC, TypeOfPoint type) {
        boolean has_payInvoice = false, has_payCard = false;
        boolean has_payCash = false, has_payGC = false;
        for (String paymentType : payments) {
            switch (paymentType.toLowerCase()) {
                case "fin":
                    has_payInvoice = true;
                    break;
                case "dcod":
                case "paymentbycard":
                    has_payCard = true;
                    break;
                case "cash":
                case "cod":
                    has_payCash = true;
                    break;
                case "gc":
                    has_payGC = true;
                    break;
            }
        }
        if (!payCash && !payCard && !payInvoice && !payGC) {
            if(type == TypeOfPoint.SHOPS)
                return true;
            if(type == TypeOfPoint.PICKUPPOINT)
                return true;
            if(type == TypeOfPoint.POSTOMAT)
                return true;
        } else {
            if (payCash && payCash == has_payCash) { return type == TypeOfPoint.SHOPS || type == TypeOfPoint.PICKUPPOINT || type == TypeOfPoint.POSTOMAT; }
            if (payCard && payCard == has_payCard) { return type == TypeOfPoint.SHOPS || type == TypeOfPoint.PICKUPPOINT || type == TypeOfPoint.POSTOMAT; }
            if (payInvoice == has_payInvoice && payInvoice) { return type == TypeOfPoint.SHOPS || type == TypeOfPoint.PICKUPPOINT || type == TypeOfPoint.POSTOMAT; }
            if (payGC == has_payGC && payGC) { return type == TypeOfPoint.SHOPS || type == TypeOfPoint.PICKUPPOINT || type == TypeOfPoint.POSTOMAT; }
        }
        return false;
    }

    /**
     * Orders by calendar day, then price, then type. Example: two points available at 10:00 and
     * 18:00 on the same day compare equal on date and are then ordered by price.
     */
    private class DateSortComparator implements Comparator {

        @Override
        public int compare(Object lhs, Object rhs) {
            PickupPointDTO lpp = (PickupPointDTO)lhs;
            PickupPointDTO rpp = (PickupPointDTO)rhs;

            return comparePickupPoints(lpp, rpp);
        }

        public int comparePickupPoints(PickupPointDTO a, PickupPointDTO b) {
            Date aDate = a.dateTimeAvailable;
            Date bDate = b.dateTimeAvailable;
            int result;
            // The dates are cut to the start of the day only for compareByDate. The finally block
            // puts the original values back even if the comparison throws, because the DTOs are
            // shared with the cached list.
            try {
                a.dateTimeAvailable = CoreUtils.startOfDay(aDate);
                b.dateTimeAvailable = CoreUtils.startOfDay(bDate);
                result = compareByDate(a, b);
            } finally {
                a.dateTimeAvailable = aDate;
                b.dateTimeAvailable = bDate;
            }
            if (result == 0) {
                result = compareByPrice(a, b);
                if (result == 0) {
                    result = compareByType(a, b);
                }
            }
            return result;
        }

    }

    /**
     * Orders by price, then by exact availability time (not cut to the day), then by type.
     */
    private class PriceSortComparator implements Comparator {

        @Override
        public int compare(Object lhs, Object rhs) {
            PickupPointDTO lpp = (PickupPointDTO)lhs;
            PickupPointDTO rpp = (PickupPointDTO)rhs;

            return comparePickupPoints(lpp, rpp);
        }

        public int comparePickupPoints(PickupPointDTO a, PickupPointDTO b) {
            int result = compareByPrice(a, b);
            if (result == 0) {
                result = compareByDate(a, b);
                if (result == 0) {
                    result = compareByType(a, b);
                }
            }
            return result;
        }

    }

    /**
     * Orders only by straight distance in km from the location held by PickupLocationStore. Nearer
     * points come first.
     */
    private class DistanceComparator implements Comparator {

        @Override
        public int compare(Object lhs, Object rhs) {
            PickupPointDTO lpp = (PickupPointDTO)lhs;
            PickupPointDTO rpp = (PickupPointDTO)rhs;

            return comparePickupPoints(lpp, rpp);
        }

        public int comparePickupPoints(PickupPointDTO a, PickupPointDTO b) {
            return compareDistance(a, b);
        }

        private int compareDistance(PickupPointDTO a, PickupPointDTO b) {
            double aDistance = CoreUtils.distanceKm(PickupLocationStore.getInstance().getLocation().getLatitude(), PickupLocationStore.getInstance().getLocation().getLongitude(), a.latitude, a.longitude);
            double bDistance = CoreUtils.distanceKm(PickupLocationStore.getInstance().getLocation().getLatitude(), PickupLocationStore.getInstance().getLocation().getLongitude(), b.latitude, b.longitude);

            return Double.compare(aDistance, bDistance);
        }


    }

    /**
     * Turns off the distance tie-break used by compareByDate and compareByPrice.
     */
    public void resetDistanceSortEnabled() {
        this.distanceSortEnabled = false;
    }

    /**
     * Points with no date go last. Otherwise the order is chronological. With distanceSortEnabled,
     * two dates on the same day of year (the year is not compared) are ordered by distance
     * instead.
     */
    private int compareByDate(PickupPointDTO a, PickupPointDTO b) {
        int result = 0;
        if (a.dateTimeAvailable == null && b.dateTimeAvailable == null) {
            result = 0;
        }
        else if (a.dateTimeAvailable == null) {
            result = 1;
        }
        else if (b.dateTimeAvailable == null) {
            result = -1;
        }
        else {
            result = a.dateTimeAvailable.compareTo(b.dateTimeAvailable);
            if (distanceSortEnabled) {
                Calendar aCalendar = Calendar.getInstance();
                aCalendar.setTime(a.dateTimeAvailable);
                Calendar bCalendar = Calendar.getInstance();
                bCalendar.setTime(b.dateTimeAvailable);
                if (aCalendar.get(Calendar.DAY_OF_YEAR) == bCalendar.get(Calendar.DAY_OF_YEAR)) {
                    double aDistance = CoreUtils.distanceKm(PickupLocationStore.getInstance().getLocation().getLatitude(), PickupLocationStore.getInstance().getLocation().getLongitude(), a.latitude, a.longitude);
                    double bDistance = CoreUtils.distanceKm(PickupLocationStore.getInstance().getLocation().getLatitude(), PickupLocationStore.getInstance().getLocation().getLongitude(), b.latitude, b.longitude);

                    result = Double.compare(aDistance, bDistance);
                }
            }
        }
        return result;
    }

    /**
     * A null type goes after a non-null one, and "shop" goes before any other type. Two different
     * non-shop types, or two nulls, compare as 0.
     */
    private int compareByType(PickupPointDTO a, PickupPointDTO b) {
        int result = 0;
        if( a.type != null || b.type != null) {
            if (a.type == null) {
                result = 1;
            } else if (b.type == null) {
                result = -1;
            } else if ("shop".equals(a.type) && !"shop".equals(b.type)) {
                result = -1;
            } else if ("shop".equals(b.type) && !"shop".equals(a.type)) {
                result = 1;
            } else if (a.type.equals(b.type)) {
                result = 0;
            }
        }
        return result;
    }

    /**
     * Lower price first. With distanceSortEnabled, equal prices are ordered by distance; otherwise
     * they compare as 0.
     */
    private int compareByPrice(PickupPointDTO a, PickupPointDTO b) {
        int result = 0;
        if (a.price > b.price) {
            result = 1;
        }
        else if (a.price < b.price) {
            result = -1;
        }
        else { // a.price == b.price
            if (distanceSortEnabled) {
                if (a.price == b.price) {
                    double aDistance = CoreUtils.distanceKm(PickupLocationStore.getInstance().getLocation().getLatitude(), PickupLocationStore.getInstance().getLocation().getLongitude(), a.latitude, a.longitude);
                    double bDistance = CoreUtils.distanceKm(PickupLocationStore.getInstance().getLocation().getLatitude(), PickupLocationStore.getInstance().getLocation().getLongitude(), b.latitude, b.longitude);

                    result = Double.compare(aDistance, bDistance);
                }
            }
        }
        return result;
    }

    /**
     * Only resets flags on the basket provider. The local cache in pickupsSubject is kept, so
     * getPickups still returns the old list.
     */
    public void refreshPickups() {
        NormalBasketDataProvider.getInstance().resetMultiChannelFlags();
    }
}
