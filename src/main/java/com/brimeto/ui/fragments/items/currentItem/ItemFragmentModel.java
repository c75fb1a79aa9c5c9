/*
 * Builds the RxJava streams behind an item card page: adding the card to the basket in two
 * variants, loading recommendations and accessories for it, and supplying the pickups screen with
 * pickup points for the card. Both basket streams emit the card's article and send analytics for
 * each emission. The pickup path loads delivery offers for the card's article and price, keeps the
 * locations of offers typed "pickup" as PickupPointDTOs, then fills them with cached data or data
 * from SaleLocationDataProvider. A null or empty cache sends every point to the network. Otherwise
 * only stale or uncached points are requested, written back to the database and appended after the
 * fresh ones. Filling copies title, type, hours, coordinates, subway stations and site owner, and
 * drops points that fail validate().
 */
package com.brimeto.ui.fragments.items.currentItem;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.AnalyticsHelper;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.database.DatabaseProvider;
import com.brimeto.newCore.dataProviders.AccessoryDataProvider;
import com.brimeto.newCore.dataProviders.NormalBasketDataProvider;
import com.brimeto.newCore.dataProviders.OrderDataProvider;
import com.brimeto.newCore.dataProviders.SaleLocationDataProvider;
import com.brimeto.newCore.dataTransferObjects.PickupPointDTO;
import com.brimeto.newCore.jsonMirrors.StatusOnlyJM;
import com.brimeto.newCore.jsonMirrors.basket3.GetDeliveryOffersJM;
import com.brimeto.newCore.jsonMirrors.salelocation.PickupLocationAllShortJM;
import com.brimeto.ui.fragments.checkout.NewPickupsFragmentModel;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.ArrayList;

public class ItemFragmentModel {

    /**
     * Tag passed to CoreUtils.logDebug by the pickup lookups.
     */
    private static final String TAG = ItemFragmentModel.class.getSimpleName();

    /**
     * Count passed to loadAccessoryCards by requestAccessories.
     */
    private static final int COUNT_OF_ITEMS_IN_CAROUSEL = 5;

    /**
     * Read from resources once, when the class is initialised, so AppContextHolder.context must
     * already be set by then. The cache check compares it with an age in whole seconds.
     */
    private static final int INTERVALS_OF_ACTUALITY_OF_PICKUPPOINTS = AppContextHolder.context
            .getResources()
            .getInteger(R.integer.intervals_of_actuality_of_pickpoints);

    /**
     * Returns the provider's buildServiceAddressCheck observable as it is, with no mapping or side
     * effects.
     */
    public Observable<ArrayList<Integer>> getArticlesInAddingProcessBuffer() {
        return NormalBasketDataProvider.getInstance().buildServiceAddressCheck();
    }

    /**
     * Adds one unit of the card with the source label "ProductPage", then flat-maps into the
     * provider's basket refresh function. Each refreshed emission becomes the card's article, and
     * the analytics event fires for it. If the add or the refresh fails, the error passes on and
     * nothing is tracked.
     */
    public Observable<Integer> addItemToBasket(final ItemCard item) {
        return NormalBasketDataProvider.getInstance()
                .addItem(item, 1, "ProductPage")
                .flatMap(NormalBasketDataProvider.getInstance()
                        .buildBasketRefreshFunction())
                .map(createItemArticleMapper(item))
                .doOnNext(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        // Preorder cards and ordinary cards are tracked with different action
                        // labels under the same category.
                        if (item.isPreorder()) {
                            AnalyticsHelper.trackEventAndSocial(
                                    "Покупка",
                                    "Предзаказ",
                                    item.buildTitle());
                        } else {
                            AnalyticsHelper.trackEventAndSocial(
                                    "Покупка",
                                    "Добавление в корзину",
                                    item.buildTitle());
                        }
                    }
                });
    }

    /**
     * Unlike addItemToBasket, there is no basket refresh step: the provider's emission is mapped
     * straight to the article. Ordinary cards also get a trackAddToBasket event with the
     * product-card source and ADD_ITEM_TO_BASKET type.
     */
    public Observable<Integer> addItemToNewBasket(final ItemCard item) {
        return NormalBasketDataProvider.getInstance()
                .addItemToBasket(item)
                .map(createItemArticleMapper(item))
                .doOnNext(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        if (item.isPreorder()) {
                            AnalyticsHelper.trackEventAndSocial(
                                    "Покупка",
                                    "Предзаказ",
                                    item.buildTitle());
                        } else {
                            AnalyticsHelper.trackEventAndSocial(
                                    "Покупка",
                                    "Добавление в корзину",
                                    item.buildTitle());
                            AnalyticsHelper.trackAddToBasket(item,
                                    "Карточка товара",
                                    AnalyticsHelper.TypeOffAddingBasket.ADD_ITEM_TO_BASKET);
                        }
                    }
                });
    }

    /**
     * Generic so it fits whatever the upstream emits. The input is ignored and the card's article
     * is returned. For example, an article of 12345 makes every upstream value come out as 12345.
     */
    private <T> Function<T, Integer> createItemArticleMapper(final ItemCard item) {
        return new Function<T, Integer>() {
            @Override
            public Integer apply(T input) throws Exception {
                return item.article;
            }
        };
    }

    /**
     * The card's article goes into a one-element list as a string. The sale location id is read
     * when this method is called, not when the result is subscribed.
     */
    public Observable<ArrayList<ItemCard>> requestRecommendations(ItemCard card) {
        ArrayList<String> articles = new ArrayList<>(1);
        articles.add(String.valueOf(card.article));

        String saleLocationId = SaleLocationDataProvider.getInstance().getSaleLocationId();
        return AccessoryDataProvider.getInstance()
                .loadNoAccessoryCards(articles, saleLocationId);
    }

    /**
     * Same request shape as requestRecommendations, with COUNT_OF_ITEMS_IN_CAROUSEL (5) as the
     * count.
     */
    public Observable<ArrayList<ItemCard>> requestAccessories(ItemCard card) {
        ArrayList<String> articles = new ArrayList<>(1);
        articles.add(String.valueOf(card.article));

        String saleLocationId = SaleLocationDataProvider.getInstance().getSaleLocationId();
        return AccessoryDataProvider.getInstance().loadAccessoryCards(articles, saleLocationId, COUNT_OF_ITEMS_IN_CAROUSEL);
    }

    /**
     * Same one-article request as requestAccessories, but calls loadAccessoryCardsCapped and
     * passes no count.
     */
    public Observable<ArrayList<ItemCard>> requestTop5Accessories(ItemCard card) {
        ArrayList<String> articles = new ArrayList<>(1);
        articles.add(String.valueOf(card.article));

        String saleLocationId = SaleLocationDataProvider.getInstance().getSaleLocationId();
        return AccessoryDataProvider.getInstance().loadAccessoryCardsCapped(articles, saleLocationId);
    }

    /**
     * The callbacks are bound to one card. Its article and price drive the pickup request,
     * selecting a point emits nothing, and the take-here button is never drawn.
     */
    public NewPickupsFragmentModel.PickupsFragmentCallbacks getProducerForPickups(final ItemCard cardToShow) {
        return new NewPickupsFragmentModel.PickupsFragmentCallbacks() {
            @Override
            public Observable<ArrayList<PickupPointDTO>> requestPickups() {
                // The card price is narrowed to int by the cast before it is sent with the
                // article.
                return OrderDataProvider.getInstance()
                        .loadPickupDeliveryOffers(cardToShow.article, (int) cardToShow.price.price)
                        .flatMap(getPickupPointsMapper());
            }

            @Override
            public Observable<StatusOnlyJM> pickupPointSelected(PickupPointDTO pickupPoint) {
                // Completes at once without emitting, so subscribers get no StatusOnlyJM.
                return Observable.empty();
            }

            @Override
            public boolean needDrawTakeHereButton() {
                return false;
            }

            /*
                Отбирает из ответа только предложения с типом доставки pickup и
                собирает из них все точки самовывоза в один массив.
             */
            private Function<ArrayList<GetDeliveryOffersJM>, ObservableSource<ArrayList<PickupPointDTO>>> getPickupPointsMapper() {
                return new Function<ArrayList<GetDeliveryOffersJM>, ObservableSource<ArrayList<PickupPointDTO>>>() {
                    @Override
                    public ObservableSource<ArrayList<PickupPointDTO>> apply(ArrayList<GetDeliveryOffersJM> deliveryOffers) throws Exception {
                        ArrayList<PickupPointDTO> pickupPoints = new ArrayList<>();
                        for (GetDeliveryOffersJM offer : deliveryOffers) {
                            switch (offer.deliveryType) {
                                case "pickup":
                                    if (offer.pickupLocations != null && !offer.pickupLocations.isEmpty()) {
                                        for (GetDeliveryOffersJM.PickupLocation point : offer.pickupLocations) {
                                            pickupPoints.add(new PickupPointDTO(point, offer.deliveryOfferId, offer.totalPrice));
                                        }
                                    }
                                    break;
                            }
                        }

                        // An empty point list is emitted as it is, without any cache or network
                        // lookup.
                        if (!pickupPoints.isEmpty()) {
                            //Список найден. Запрашиваем расширенные данные по списку ID
                            return getExtendedPickupLocationsData(pickupPoints);
                        } else {
                            return Observable.just(pickupPoints);
                        }

                    }
                };
            }

            /**
             * Получаем расширенные данные о точках самовывоза
             *
             * @param pickUpPoints Список точек самовывоза.
             */
            private Observable<ArrayList<PickupPointDTO>> getExtendedPickupLocationsData(final ArrayList<PickupPointDTO> pickUpPoints) {
                Observable<ArrayList<PickupPointDTO>> tryToGetPickupLocationFromDBase = tryToGetPickupLocationFromDBase(pickUpPoints);

                return tryToGetPickupLocationFromDBase;

            }

            // Looks up cached rows for the ids of the points, collected in their list order. Each
            // point is sorted as fresh, stale or missing, and that split decides whether the
            // result comes from the cache alone or from a partial network refresh.
            private Observable<ArrayList<PickupPointDTO>> tryToGetPickupLocationFromDBase(final ArrayList<PickupPointDTO> pickUpPoints) {

                //Формируем список ID доставки из поступающего ArrayList-a
                final ArrayList<String> listOfShopOrderEcoSystemId = new ArrayList<>();
                for (int i = 0; i < pickUpPoints.size(); i++) {
                    listOfShopOrderEcoSystemId.add(pickUpPoints.get(i).id);
                }

                //Получаем из БД расширенную информацию по точкам
                final ArrayList<PickupLocationAllShortJM> locationShortData = DatabaseProvider
                        .getProvider()
                        .getPickupPointsFromCache(listOfShopOrderEcoSystemId);

                // A null or empty cache result sends the whole list to the network through
                // getPickupLocationDataFromBunny, and that path does not write anything back to
                // the database.
                if (locationShortData == null) {
                    return getPickupLocationDataFromBunny(pickUpPoints);
                }
                if (locationShortData.isEmpty()) {
                    return getPickupLocationDataFromBunny(pickUpPoints);
                } else {
                    CoreUtils.logDebug(TAG, "Размер кешированного массива " + locationShortData.size());
                    // Points whose cached row is older than the interval, or that have no cached
                    // row at all.
                    ArrayList<PickupPointDTO> pointsToDownload = new ArrayList<>(); //точки, данные которых нужно запросить заново
                    // Points whose cached row is within the interval. They stay in the request
                    // order.
                    ArrayList<PickupPointDTO> notNullPointsToDownload = new ArrayList<>(); //точки с актуальными данными

                    //Переписываем необходимые данные в созданые ArrayList-ы
                    for (PickupPointDTO pointInDatabase : pickUpPoints) {
                        boolean found = false;
                        for (PickupLocationAllShortJM location : locationShortData) {
                            // Ids match ignoring case. Cached age is counted in whole seconds by
                            // integer division against INTERVALS_OF_ACTUALITY_OF_PICKUPPOINTS: a
                            // row written 90,500 ms ago is 90 s old and counts as stale only if
                            // the interval is below 90. A point with no cached row is requested
                            // again, and a point with two matching rows is added twice.
                            if (pointInDatabase.id.equalsIgnoreCase(location.id)) {
                                found = true;

                                //Сверяем время считывания данных с уровнем актуальности
                                if (((System.currentTimeMillis() - location.timeStamp) / 1000) > INTERVALS_OF_ACTUALITY_OF_PICKUPPOINTS) {
                                    //Если данные устарели, то записываем точку в массив на получение актуальных данных
                                    pointsToDownload.add(pointInDatabase);
                                } else {
                                    //В противном случае записываем данные активных точек в свой массив
                                    notNullPointsToDownload.add(pointInDatabase);
                                }

                            }
                        }
                        // found stays false only when no cached row has a matching id.
                        if (!found) {
                            pointsToDownload.add(pointInDatabase);
                        }
                    }

                    //Если устаревших точек нет, то возвращаем данные из БД
                    if (pointsToDownload.isEmpty()) {
                        // This branch is reached only when every requested point has a fresh
                        // cached row.
                        CoreUtils.logDebug(TAG, "Получили все точки из БД");
                        // Fills the requested points from the cached rows. The same list object is
                        // changed in place and emitted.
                        return Observable.just(locationShortData)
                                .map(new Function<ArrayList<PickupLocationAllShortJM>, ArrayList<PickupPointDTO>>() {
                                    @Override
                                    public ArrayList<PickupPointDTO> apply(@NonNull ArrayList<PickupLocationAllShortJM> pickupLocationAllShortJMS)
                                            throws Exception {
                                        if (pickupLocationAllShortJMS == null || pickupLocationAllShortJMS.isEmpty())
                                            return null;
                                        // Failing points are gathered first and removed after both
                                        // loops finish, because removing from pickUpPoints while
                                        // the for-each walks it would throw
                                        // ConcurrentModificationException.
                                        ArrayList<PickupPointDTO> pointsToRemove = new ArrayList<>();
                                        for (PickupPointDTO point : pickUpPoints) {
                                            for (PickupLocationAllShortJM pointData : pickupLocationAllShortJMS) {
                                                if (point.id.equalsIgnoreCase(pointData.id)) {
                                                    point.title = pointData.title;
                                                    point.type = pointData.type;
                                                    point.workingHours = pointData.getWorkingHours();
                                                    point.latitude = pointData.latitude;
                                                    point.longitude = pointData.longitude;
                                                    point.subwayStations = pointData.subwayStations;
                                                    point.addresObjectName = pointData.siteOwner;
                                                    if (!point.validate()) {
                                                        pointsToRemove.add(point);
                                                    }
                                                    // Only the first matching row for a point is used,
                                                    // even if more than one row has the same id.
                                                    break;
                                                }
                                            }

                                        }
                                        // Emits the caller's list itself, without the points that
                                        // failed validate().
                                        pickUpPoints.removeAll(pointsToRemove);
                                        return pickUpPoints;
                                    }
                                });
                    } else
                        //Иначе запрашиваем заново только устаревшие точки
                        return getOverDuePointsFromBunny(pointsToDownload, notNullPointsToDownload);
                }
            }

            // Requests data for every point and fills them as the cache path does. A point with no
            // matching row in the response keeps its fields, skips validate() and stays in the
            // result.
            private Observable<ArrayList<PickupPointDTO>> getPickupLocationDataFromBunny(final ArrayList<PickupPointDTO> pickUpPoints) {
                return SaleLocationDataProvider
                        .getInstance()
                        .getPickupLocations(pickUpPoints)
                        .map(new Function<ArrayList<PickupLocationAllShortJM>, ArrayList<PickupPointDTO>>() {
                            @Override
                            public ArrayList<PickupPointDTO> apply(@NonNull ArrayList<PickupLocationAllShortJM> pickupLocationAllShortJMS)
                                    throws Exception {
                                ArrayList<PickupPointDTO> pointsToRemove = new ArrayList<>();
                                CoreUtils.logDebug(TAG, "getPickupLocationDataFromBunny получены все точки самовывоза");

                                for (PickupPointDTO point : pickUpPoints) {
                                    for (PickupLocationAllShortJM pointData : pickupLocationAllShortJMS) {
                                        if (point.id.equalsIgnoreCase(pointData.id)) {
                                            point.title = pointData.title;
                                            point.type = pointData.type;
                                            point.workingHours = pointData.getWorkingHours();
                                            point.latitude = pointData.latitude;
                                            point.longitude = pointData.longitude;
                                            point.subwayStations = pointData.subwayStations;
                                            point.addresObjectName = pointData.siteOwner;
                                            if (!point.validate()) {
                                                pointsToRemove.add(point);
                                            }
                                            break;
                                        }
                                    }

                                }
                                pickUpPoints.removeAll(pointsToRemove);
                                return pickUpPoints;
                            }
                        });
            }

            // Only stale or uncached points go to the network. The result is the fresh points followed by the
            // refreshed valid ones, and both lists passed in are changed in place.
            private Observable<ArrayList<PickupPointDTO>> getOverDuePointsFromBunny(final ArrayList<PickupPointDTO> pointsToDownload,
                                                                                    final ArrayList<PickupPointDTO> notNullPointsToDownload) {
                CoreUtils.logDebug(TAG, "Размер массива дозапрашиваемых точек " + pointsToDownload.size());
                return SaleLocationDataProvider
                        .getInstance()
                        .getPickupLocations(pointsToDownload)
                        .doOnNext(new Consumer<ArrayList<PickupLocationAllShortJM>>() {
                            @Override
                            public void accept(ArrayList<PickupLocationAllShortJM> list) throws Exception {
                                CoreUtils.logDebug(TAG, "Пишем все точки самовывозав БД");
                                String saleLocationId = SaleLocationDataProvider.getInstance().getSaleLocationId();
                                DatabaseProvider.getProvider().writePickUpPointsForCurrentLocation(list, saleLocationId);
                            }
                        })
                        .map(new Function<ArrayList<PickupLocationAllShortJM>, ArrayList<PickupPointDTO>>() {
                            @Override
                            public ArrayList<PickupPointDTO> apply(@NonNull ArrayList<PickupLocationAllShortJM> pickupLocationAllShortJMS) throws Exception {
                                ArrayList<PickupPointDTO> pointsToRemove = new ArrayList<>();
                                CoreUtils.logDebug(TAG, "getOverDuePointsFromBunny получены все точки самовывоза");

                                // Only the downloaded points are filled here. The fresh points in
                                // notNullPointsToDownload are appended as they are.
                                for (PickupPointDTO point : pointsToDownload) {
                                    for (PickupLocationAllShortJM pointData : pickupLocationAllShortJMS) {
                                        if (point.id.equalsIgnoreCase(pointData.id)) {
                                            point.title = pointData.title;
                                            point.type = pointData.type;
                                            point.workingHours = pointData.getWorkingHours();
                                            point.latitude = pointData.latitude;
                                            point.longitude = pointData.longitude;
                                            point.subwayStations = pointData.subwayStations;
                                            point.addresObjectName = pointData.siteOwner;
                                            if (!point.validate()) {
                                                pointsToRemove.add(point);
                                            }
                                            break;
                                        }
                                    }

                                }
                                pointsToDownload.removeAll(pointsToRemove);
                                notNullPointsToDownload.addAll(pointsToDownload);
                                return notNullPointsToDownload;
                            }
                        });
            }


        };
    }
}
