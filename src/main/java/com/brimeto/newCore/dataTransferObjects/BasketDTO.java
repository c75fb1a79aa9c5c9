/*
 * Turns a server basket mirror into the client-side basket model and answers checkout questions
 * from it. A constructor copies the scalar fields and then derives items with their attached
 * services and warranties, the chosen delivery line, the coupon, statistical discounts and the
 * service margin from the basket's item lines. Offers fetched separately are attached afterwards:
 * delivery offers, pickup points and payment types replace whole lists and set their loaded flags,
 * while gifts, services and warranties are attached to matching items. Most queries read those
 * attached lists, so their answers change once the lists are set.
 */
package com.brimeto.newCore.dataTransferObjects;

import com.brimeto.core.CoreUtils;
import com.brimeto.newCore.dataProviders.BaseBasketDataProvider;
import com.brimeto.newCore.dataProviders.NormalBasketDataProvider;
import com.brimeto.newCore.jsonMirrors.basket3.CanBeSoftSplitJM;
import com.brimeto.newCore.jsonMirrors.basket3.GetBasketJM;
import com.brimeto.newCore.jsonMirrors.basket3.PaymentStatusJM;
import com.brimeto.newCore.jsonMirrors.basket3.PaymentTypeOptionsJM;
import com.brimeto.newCore.jsonMirrors.basket3.SoftSplitJM;
import com.brimeto.newCore.jsonMirrors.basket3.SplitePreviewBasketJM;
import com.brimeto.newCore.jsonMirrors.promo.DiscountInjectionsJM;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class BasketDTO{

    public String basket3Id;
    public String orderSource;
    public String basketType;
    public boolean blocked;
    public String customerUserId;
    public String customerName;
    public String customerSurname;
    public String customerEmail;
    public String customerPhone;
    public boolean finished;
    /**
     * Compared as the strings "delivery" or "pickup" by detectDelivery when it decides which
     * delivery line and enum value to build.
     */
    public String deliveryType; // delivery, pickup or null
    public String pickupLocationId; //can be null
    public Date pickupDateTimeAvailable; //can be null
    public String deliveryOfferId; //can be null
    public String deliveryAddress; //can be null
    public Date deliveryDate;//can be null
    public String deliveryIntervalId; //can be null
    public String serviceAddress; //can be null
    public String basket3requestId; //can be null
    public String paymentTypeId; //can be null
    public String couponCode; //can be null
    public String couponCampaignCode; //can be null
    /**
     * Both totals are copied as integers from the server; getTotalPriceWithoutDiscount returns
     * total minus totalDiscount, so total 1000 with totalDiscount 150 gives 850.
     */
    public int total;
    public int totalDiscount;
    public String preorderReleaseDate; //can be null
    public String orderId; //can be null
    public String parentSplitBasket3id; //can be null
    public boolean isTestOrder;


    /**
     * Kept unique by article through addItem; buildItems replaces the list, and setAvailableGifts
     * removes items that it turns into package gifts of another item.
     */
    public ArrayList<BasketItemDTO> items = new ArrayList<>();
    /**
     * These three offer lists are replaced by reference in setPaymentTypes, setDeliveries and
     * setPickups, and emptied in place by clearDeliveryOffers.
     */
    public ArrayList<PaymentTypeDTO> availablePaymentTypes = new ArrayList<>();
    public ArrayList<DeliveryDTO> availableDeliveries = new ArrayList<>();
    public ArrayList<PickupPointDTO> availablePickupPoints = new ArrayList<>();
    /**
     * Filled by detectDiscounts during construction; setDiscountInjections later writes
     * annotations into these same objects.
     */
    public ArrayList<BasketDiscountDTO> discounts = new ArrayList<>();

    /**
     * Null when the basket carries no coupon code and campaign code together; otherwise built by
     * detectCoupon, with or without a matching coupon line.
     */
    public BasketCouponDTO couponInfo;
    /**
     * Null unless a delivery or pickup choice is complete; its address is refreshed from the
     * current offer lists on every getDeliveryInfo call.
     */
    public BasketDeliveryDTO basketDeliveryInfo;
    /**
     * The first service-margin line of the basket, or null if there is none.
     */
    public BasketServiceDTO serviceMargin;

    public Throwable error; //can be null
    public String paymentHTML;
    public String paymentHTMLSuccessUrl;
    public String paymentHTMLFailUrl;
    /**
     * These flags tell "not loaded yet" apart from "loaded but empty": hasDigitalDeliveryOnly
     * needs both the delivery and pickup flags, and getDeliveryMinPrice needs the delivery flag.
     */
    private boolean deliveriesInitialized = false;
    private boolean pickupsInitialized = false;
    private boolean paymentTypesInitialized = false;

    public int basketBonuses;
    public BasketItemDTO pickupDateLine;
    public PaymentStatusJM paymentStatus;

    /**
     * The soft-split fields and split totals are not filled in this class; isBasketCanBeSplitted,
     * isBasketSplitePreviewDone and the split price getters only read them.
     */
    public CanBeSoftSplitJM canBeSoftSplitJM;
    public SoftSplitJM softSplitJM;
    public ArrayList<SplitePreviewBasketJM> splitePreviewBasketJM;
    public int totalItemsInSplitBasket;
    public int totalItemsInDigitBasket;
    public int totalItemsDiscountDigitalBasket;
    public int totalItemsDiscountInSplitBasket;

    public ArrayList<BasketItemDTO> itemsForSplitedElements = new ArrayList<>();
    public ArrayList<BasketItemDTO> digitalItemsForSplitedElements = new ArrayList<>();

    public boolean needShowMultiChannelBasket;
    public ArrayList<DiscountInjectionsJM.Injection> discountInjections;


    /**
     * Used by clone, which then assigns fields one by one; lists start empty and object references
     * start null.
     */
    public BasketDTO(){}

    /**
     * Scalar fields are copied before buildItems runs because buildItems passes serviceAddress
     * into every service it creates.
     */
    public BasketDTO(GetBasketJM m3Basket){
        basket3Id = m3Basket.basket3Id;
        orderSource = m3Basket.orderSource;
        basketType = m3Basket.basketType;
        blocked = m3Basket.blocked;
        customerUserId = m3Basket.customerUserId;
        customerName = m3Basket.customerName;
        customerSurname = m3Basket.customerSurname;
        customerEmail = m3Basket.customerEmail;
        customerPhone = m3Basket.customerPhone;
        finished = m3Basket.finished;
        deliveryType = m3Basket.deliveryType;
        pickupLocationId = m3Basket.pickupLocationId;
        // The pickup time is parsed as a full timestamp with milliseconds and zone offset, while
        // the delivery date below is a plain date.
        pickupDateTimeAvailable =  CoreUtils.parseDate(m3Basket.pickupDatetimeAvailable, "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        deliveryOfferId = m3Basket.deliveryOfferId;
        deliveryAddress = m3Basket.deliveryAddress;
        deliveryDate =  CoreUtils.parseDate(m3Basket.deliveryDateIso8601, "yyyy-MM-dd");
        deliveryIntervalId = m3Basket.deliveryIntervalId;
        serviceAddress = m3Basket.serviceAddress;
        basket3requestId = m3Basket.basket3RequestId;
        paymentTypeId = m3Basket.paymentTypeId == null ? null : m3Basket.paymentTypeId;
        couponCode = m3Basket.couponCode;
        couponCampaignCode = m3Basket.couponCampaignCode;
        total = m3Basket.total;
        totalDiscount = m3Basket.totalDiscount;
        preorderReleaseDate = m3Basket.preorderReleaseDate;
        orderId = m3Basket.orderId;
        parentSplitBasket3id = m3Basket.parentSplitBasket3Id;
        // The source flag is a nullable Boolean; when it is null the field keeps its default false
        // instead of failing on unboxing.
        if (m3Basket.isTestOrder != null)
            isTestOrder = m3Basket.isTestOrder;

        buildItems(m3Basket);
        detectDelivery(m3Basket);
        detectCoupon(m3Basket);
        detectDiscounts(m3Basket);
        detectServiceMargin(m3Basket);


    }


    /**
     * Unlike the single-argument constructor, this one leaves finished, pickupDateTimeAvailable,
     * basket3requestId and parentSplitBasket3id at their defaults and logs the payment type; item
     * and offer derivation is the same.
     */
    public BasketDTO(GetBasketJM m3Basket, String typing){
        basket3Id = m3Basket.basket3Id;
        orderSource = m3Basket.orderSource;
        basketType = m3Basket.basketType;
        blocked = m3Basket.blocked;
        customerUserId = m3Basket.customerUserId;
        customerName = m3Basket.customerName;
        customerSurname = m3Basket.customerSurname;
        customerEmail = m3Basket.customerEmail;
        customerPhone = m3Basket.customerPhone;
        deliveryType = m3Basket.deliveryType;
        pickupLocationId = m3Basket.pickupLocationId;
        deliveryOfferId = m3Basket.deliveryOfferId;
        deliveryAddress = m3Basket.deliveryAddress;

        deliveryDate =  CoreUtils.parseDate(m3Basket.deliveryDateIso8601, "yyyy-MM-dd");
        deliveryIntervalId = m3Basket.deliveryIntervalId;
        serviceAddress = m3Basket.serviceAddress;
        CoreUtils.logDebug( BasketDTO.class.getSimpleName() + "PAYMENT_TYPE_TAG", "2йКонструктор  баскет пеймент тайп " + m3Basket.paymentTypeId);
        paymentTypeId = m3Basket.paymentTypeId;
        couponCode = m3Basket.couponCode;
        couponCampaignCode = m3Basket.couponCampaignCode;
        total = m3Basket.total;
        totalDiscount = m3Basket.totalDiscount;
        preorderReleaseDate = m3Basket.preorderReleaseDate;
        orderId = m3Basket.orderId;

        if (m3Basket.isTestOrder != null)
            isTestOrder = m3Basket.isTestOrder;

        buildItems(m3Basket);
        detectDelivery(m3Basket);
        detectCoupon(m3Basket);
        detectDiscounts(m3Basket);
        detectServiceMargin(m3Basket);


    }

    /**
     * Runs two passes over the same lines: the first collects item lines, and the second attaches
     * each service or warranty line to the first item whose article matches its refersToItem. The
     * first pass has to finish before the second starts, so an add-on listed before its item is
     * still found. Add-ons that match no item are dropped, and each add-on takes its count from
     * the item it attaches to.
     */
    private void buildItems(GetBasketJM m3Basket){
        //parse items
        items = new ArrayList<>();
        for (GetBasketJM.BasketItemLine m3Item : m3Basket.basketItemLines) {
            if(m3Item.isItem()){
                addItem(new BasketItemDTO(m3Item));
            }
        }

        //add services to respective items
        for (GetBasketJM.BasketItemLine m3Service : m3Basket.basketItemLines) {
            if(m3Service.isService()){
                for (BasketItemDTO basketItem : items) {
                    // The item article is an Integer and refersToItem is a string, so the article
                    // is compared in string form; article 101 matches refersToItem "101".
                    if(String.valueOf(basketItem.article).equals(m3Service.refersToItem)){
                        basketItem.addService(new BasketServiceDTO(m3Service, basketItem.count, serviceAddress));
                        break;
                    }
                }
            }else if(m3Service.isWarranty()){
                for (BasketItemDTO basketItem : items) {
                    if(String.valueOf(basketItem.article).equals(m3Service.refersToItem)){
                        basketItem.addWarranty(new BasketWarrantyDTO(m3Service, basketItem.count));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns each distinct article in item order; contains() keeps a repeated article from being
     * added twice.
     */
    public ArrayList<Integer> getItemsArticles(){
        ArrayList<Integer> itemsArticles = new ArrayList<>();
        if(items!=null){
            for (BasketItemDTO basketItemDTO : items) {
                if(!itemsArticles.contains(basketItemDTO.article)){
                    itemsArticles.add(basketItemDTO.article);
                }
            }
        }
        return  itemsArticles;
    }

    /**
     * Returns the string form of each item article, in the order of the items.
     */
    public ArrayList<String> getItemsArticlesStrings(){
        ArrayList<String> itemsArticles = new ArrayList<>();
        if(items!=null){
            for (BasketItemDTO basketItemDTO : items) {
                if(!itemsArticles.contains(basketItemDTO.article)){
                    itemsArticles.add(String.valueOf(basketItemDTO.article));
                }
            }
        }
        return  itemsArticles;
    }

    /**
     * Treats items as equal when their articles are equal, with two null articles counting as
     * equal; the first item with an article wins and later ones are ignored, so adding 101 to
     * [101] leaves the list unchanged.
     */
    public void addItem(BasketItemDTO itemToAdd) {
        boolean hasDuplicate = false;
        for (BasketItemDTO item : items) {
            if(item.article == null ? itemToAdd.article == null : item.article.equals(itemToAdd.article)){
                hasDuplicate = true;
            }
        }
        if(!hasDuplicate){
            items.add(itemToAdd);
        }
    }

    /**
     * A delivery counts as chosen only with an offer id, the type "delivery" and an address, and a
     * pickup only with the type "pickup" and a location id. In either case the first service line
     * whose virtual type is "delivery" becomes the basket delivery info, with count and maxCount
     * fixed at 1. When neither choice is complete the info is set to null.
     */
    private void detectDelivery(GetBasketJM m3Basket) {
        if( ( (m3Basket.deliveryOfferId != null && "delivery".equals(m3Basket.deliveryType) && m3Basket.deliveryAddress != null)
                || ("pickup".equals(m3Basket.deliveryType) && m3Basket.pickupLocationId != null))){
            for (GetBasketJM.BasketItemLine itemLine : m3Basket.basketItemLines) {
                if("service".equals(itemLine.lineType)
                        && "delivery".equals(itemLine.virtualType)){

                    CoreUtils.logDebug(BasketDTO.class.getSimpleName(), " DetectDelivery");

                    basketDeliveryInfo = new BasketDeliveryDTO();
                    // The article is parsed from the line's string, so a non-numeric article
                    // throws NumberFormatException out of the constructor.
                    basketDeliveryInfo.article = Integer.valueOf(itemLine.article);
                    basketDeliveryInfo.deliveryOfferId = m3Basket.deliveryOfferId;
                    basketDeliveryInfo.pickupLocationId = m3Basket.pickupLocationId;
                    basketDeliveryInfo.price = itemLine.price;
                    basketDeliveryInfo.count = 1;
                    basketDeliveryInfo.maxCount = 1;

                    // The guard above means deliveryType here is always "delivery" or "pickup", so
                    // the string switch never gets null and always sets the enum.
                    switch (m3Basket.deliveryType){
                        case "delivery":
                            basketDeliveryInfo.deliveryType = BasketDeliveryDTO.DeliveryType.DELIVERY;
                            break;
                        case "pickup":
                            basketDeliveryInfo.deliveryType = BasketDeliveryDTO.DeliveryType.PICKUP;
                            break;
                    }
                    return;
                }
            }
            // no delivery line: leave the delivery info untouched
            return;
        }
        CoreUtils.logDebug(BasketDTO.class.getSimpleName(), " basketDeliveryInfo is null!!!");
        basketDeliveryInfo = null;
    }

    /**
     * Needs both the coupon code and the campaign code. The first coupon line that is not an
     * N-percent discount supplies the article, code and campaign, plus an annotation built from
     * the promo coupon messages. If no such line exists, a coupon without an article is built from
     * the basket codes, with a fixed annotation saying the coupon's conditions are not met.
     */
    private void detectCoupon(GetBasketJM m3Basket) {
        if(m3Basket.couponCode != null && m3Basket.couponCampaignCode != null){
            for (GetBasketJM.BasketItemLine itemLine : m3Basket.basketItemLines) {
                if (itemLine.isCoupon() && !itemLine.isNpercentDiscount()) {

                    couponInfo = new BasketCouponDTO();
                    couponInfo.article = Integer.parseInt(itemLine.article);
                    couponInfo.couponCode = itemLine.couponCode;
                    couponInfo.promoCampaignId = itemLine.promoCampaignId;

                    //build annotation
                    if (m3Basket.promoMessages != null && m3Basket.promoMessages.couponMessages !=null
                            && !m3Basket.promoMessages.couponMessages.isEmpty()) {
                        StringBuilder value = new StringBuilder();
                        for (String message : m3Basket.promoMessages.couponMessages) {
                            // A newline goes in front of every message except while the builder is
                            // still empty, so ["A", "B"] becomes "A\nB" and ["", "B"] becomes just
                            // "B".
                            if (!value.toString().equals("")) {
                                value.append("\n");
                            }
                            value.append(message);
                        }
                        couponInfo.annotation = value.toString();
                    }
                    return;
                }
            }
            couponInfo = new BasketCouponDTO();
            couponInfo.couponCode = m3Basket.couponCode;
            couponInfo.promoCampaignId = m3Basket.couponCampaignCode;
            couponInfo.annotation = "Не выполнены условия";
        }else{
            couponInfo = null;
        }
    }

    /**
     * A line counts as a discount only when its line type, virtual type and benefit type all
     * match, ignoring case; the title is taken only when the full item data is present.
     */
    private void detectDiscounts(GetBasketJM m3Basket) {
        for (GetBasketJM.BasketItemLine itemLine : m3Basket.basketItemLines) {
            if(
                    "stats".equalsIgnoreCase(itemLine.lineType) &&
                            "statistical".equalsIgnoreCase(itemLine.virtualType) &&
                            "discount".equalsIgnoreCase(itemLine.benefitType)
                    ) {
                BasketDiscountDTO  d = new BasketDiscountDTO();
                d.article = itemLine.article;
                if(itemLine.fullItem != null) d.title = itemLine.fullItem.title;
                d.benefit = itemLine.benefit;
                d.promoCampaignId = itemLine.promoCampaignId;
                discounts.add(d);
            }
        }

    }


    /**
     * Only the first margin line is used; it gets a null service address, unlike the item services
     * built in buildItems.
     */
    private void detectServiceMargin(GetBasketJM m3Basket) {
        for (GetBasketJM.BasketItemLine itemLine : m3Basket.basketItemLines) {
            if (itemLine.isServiceMargin()) {
                serviceMargin = new BasketServiceDTO(itemLine, itemLine.count, null);
                return;
            }
        }
    }


    /**
     * An empty basket counts as digital, and the delivery-only test can be true only after both
     * delivery offers and pickup points have been loaded.
     */
    public boolean isDigitalBasket() {
        return hasDigitalDeliveryOnly() || hasDigitalItems() || isEmpty();
    }


    public boolean isEmpty() {
        return items.isEmpty();
    }

    public int getTotalPrice() {
        return total;
    }

    public int getTotalPriceWithoutDiscount(){
        return total - totalDiscount;
    }

    /**
     * Both split totals depend on fields filled outside this class; with nothing set they are 0 -
     * 0 = 0.
     */
    public int getTotalPriceWithoutDiscountForSplittedItems(){
        return totalItemsInSplitBasket - totalItemsDiscountInSplitBasket;
    }

    public int getTotalPriceWithoutDiscountForDigitalItems(){
        return totalItemsInDigitBasket - totalItemsDiscountDigitalBasket;
    }

    public ArrayList<DeliveryDTO> getAvailableDeliveries() {
        return availableDeliveries;
    }

    /**
     * Keeps only the offers that have an interval on the given date and sorts them with the rules
     * noted below. For example, a standard offer A, an express offer B and a precise offer C all
     * available on that date come back as B, A, C. The result is a new list, and the stored offers
     * are not reordered.
     */
    public ArrayList<DeliveryDTO> getAvailableDeliveries(final Date dateFilter) {

        ArrayList<DeliveryDTO> filteredOffers = new ArrayList<>();
        ArrayList<DeliveryDTO> availableDeliveries = getAvailableDeliveries();

        if (availableDeliveries != null && !availableDeliveries.isEmpty())
            for (DeliveryDTO deliveryDTO : availableDeliveries)
                if(deliveryDTO.getIntervalForDate(dateFilter) != null)
                    filteredOffers.add(deliveryDTO);



        //Final order:
        //1. Express
        //2. STANDARD
        //3. Others
        //Ties are ordered by interval, offers without an interval last
        Collections.sort(filteredOffers, new Comparator<DeliveryDTO>() {
            @Override
            public int compare(DeliveryDTO o1, DeliveryDTO o2) {
                if (o1.isExspress && !o2.isExspress)
                    return -1;
                else if (o2.isExspress && !o1.isExspress)
                    return 1;

                if (DeliveryDTO.Type.STANDARD.equals(o1.type) && !DeliveryDTO.Type.STANDARD.equals(o2.type))
                    return -1;
                else if (!DeliveryDTO.Type.STANDARD.equals(o1.type) && DeliveryDTO.Type.STANDARD.equals(o2.type))
                    return 1;

                // Intervals are looked up again for each comparison; when offers tie on express
                // and standard, the natural order of DeliveryIntervalDTO decides.
                DeliveryIntervalDTO interval1 = o1.getIntervalForDate(dateFilter);
                DeliveryIntervalDTO interval2 = o2.getIntervalForDate(dateFilter);

                if (interval1 == null && interval2 == null)
                    return 0;
                else if (interval1 == null)
                    return 1;
                else if (interval2 == null)
                    return -1;

                return interval1.compareTo(interval2);
            }
        });

        return filteredOffers;
    }

    /**
     * Returns false until both setDeliveries and setPickups have run; after that it needs no
     * pickup points and exactly one delivery offer whose id matches the virtual electronic
     * delivery id, ignoring case.
     */
    public boolean hasDigitalDeliveryOnly() {
        return deliveriesInitialized
                && pickupsInitialized
                && availablePickupPoints.isEmpty()
                && availableDeliveries.size() == 1
                && DeliveryOffersDTO.VIRTUAL_ELECTRONIC_DELIVERY.equalsIgnoreCase(availableDeliveries.get(0).deliveryOfferId);
    }

    public boolean isPreorderBasket() {
        for (BasketItemDTO itemDTO : items) {
            if (itemDTO.isPreorder())
                return true;
        }
        return false;
    }

    public boolean hasDigitalItems() {
        for (BasketItemDTO itemDTO : items) {
            if (itemDTO.isDigital())
                return true;
        }
        return false;
    }

    /**
     * Writes an address into the shared delivery info on each call: the delivery address for a
     * delivery, or the pickup point's title for a pickup, which stays null until pickup points are
     * loaded.
     */
    public BasketDeliveryDTO getDeliveryInfo() {

        CoreUtils.logDebug(BasketDTO.class.getSimpleName(), "basketDeliveryINfo is " + basketDeliveryInfo);

        if(basketDeliveryInfo != null && basketDeliveryInfo.deliveryType != null)
            switch (basketDeliveryInfo.deliveryType){
                case DELIVERY:
                    basketDeliveryInfo.address = getDeliveryAddress();
                    break;
                case PICKUP:
                    basketDeliveryInfo.address = getPickupAddress();
                    break;
            }

        return basketDeliveryInfo;
    }

    /**
     * Counts only services the item reports as selected; services offered with count 0 by
     * setAvailableServices do not make this true.
     */
    public boolean hasServices() {
        for (BasketItemDTO item : items)
            if(!item.getSelectedServices().isEmpty()) return true;
        return false;
    }

    public boolean hasWarranties() {
        for (BasketItemDTO item : items)
            if(!item.getSelectedWarranties().isEmpty()) return true;
        return false;
    }

    /**
     * For an item in a promo campaign, each other item in the same campaign is checked against the
     * gift offers that refer to this item. If a gift offer's article equals that other item and a
     * discount matches the campaign, the other item becomes a package gift: a copy with count 1 is
     * attached to this item, and the original is later removed from the basket. Otherwise every
     * gift offer referring to the item is attached as an unselected option with count 0 and
     * maxCount 1, and the offer object itself is changed and shared. For example, if items 101 and
     * 202 are in one campaign and a gift offer 202 refers to 101, then 101 gets a copy of 202 and
     * 202 leaves the list.
     */
    public void setAvailableGifts(ArrayList<BasketItemDTO> gifts) {
        ArrayList<BasketItemDTO> remainingGifts = new ArrayList<>();
        for (BasketItemDTO item : items) {

            boolean isPackageGift = false;
            BasketItemDTO gift2use = null;
            if(item.promoCampaignId != null) {
                //возможно это часть пакета товаров
                ArrayList<BasketItemDTO> itemsInPromoGroup = getItemsInPromoGroup(item.promoCampaignId);
                // The group always contains the item itself, so a size above one means at least
                // one other item shares the campaign.
                if(itemsInPromoGroup.size() >1){
                    for (BasketItemDTO item2 : itemsInPromoGroup) {
                        if(!item2.article.equals(item.article)) {
                            for (BasketItemDTO giftToTest : gifts) {
                                if(giftToTest.refersToItem == null || !giftToTest.refersToItem.equals(item.article))
                                    continue; // not a gift for current item

                                if(giftToTest.article.equals(item2.article) && findDiscount(item.promoCampaignId)!=null) {
                                    isPackageGift = true;
                                    gift2use = item2;
                                    // This break leaves only the gift loop; the outer loop goes on
                                    // through the group members, so the last member that matches
                                    // becomes gift2use.
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            if (isPackageGift) {
                try {
                    BasketItemDTO selectedGift = (BasketItemDTO) gift2use.clone();
                    selectedGift.refersToItem = item.article;
                    selectedGift.count = 1;
                    selectedGift.maxCount = 1;
                    item.addGift(selectedGift);
                    remainingGifts.add(gift2use);
                } catch (Exception e) {
                }
            } else {
                for (BasketItemDTO gift : gifts) {
                    if(gift.refersToItem == null || !gift.refersToItem.equals(item.article))
                        continue; // not a gift for current item
                    gift.count = 0;
                    gift.maxCount = 1;
                    item.addGift(gift);
                }
            }
        }

        //Basket items that were attached to another item as package gifts are removed from the item list
        if (!remainingGifts.isEmpty())
            items.removeAll(remainingGifts);
    }

    /**
     * Lowercases the given id and checks whether it contains a discount's id as a substring, so
     * "PROMO_A1" becomes "promo_a1" and matches a discount id "promo_a"; a discount id with
     * capital letters cannot match.
     */
    private BasketDiscountDTO findDiscount(String promoCampaignId) {
        for (BasketDiscountDTO d : discounts) {
            if(d.promoCampaignId!=null && promoCampaignId.toLowerCase().contains(d.promoCampaignId)){
                return d;
            }
        }
        return null;
    }

    /**
     * Compares campaign ids ignoring case; items with a null campaign id never match.
     */
    private ArrayList<BasketItemDTO> getItemsInPromoGroup(String promoCampaignId) {
        ArrayList<BasketItemDTO> list = new ArrayList<BasketItemDTO> ();
        for (BasketItemDTO basketItemDTO : items) {
            if(promoCampaignId.equalsIgnoreCase(basketItemDTO.promoCampaignId)){
                list.add(basketItemDTO);
            }
        }
        return list;
    }

    /**
     * Matches by comparing the int refersToItem with the item's article; a service already on the
     * item with the same article is skipped. New services are offered unselected, with count 0 and
     * maxCount equal to the item's quantity, and the passed objects are attached as they are, not
     * copied.
     */
    public void setAvailableServices(ArrayList<BasketServiceDTO> services) {
        for (BasketItemDTO item : items) {
            if(item.article != null)
                for (BasketServiceDTO service : services) {
                    if(service.refersToItem != item.article.intValue())
                        continue; // not a service for current item
                    if(item.getServiceByArticle(service.article) == null) {
                        service.maxCount = item.count;
                        service.count = 0;
                        item.addService(service);
                    }
                }
        }
    }

    /**
     * Uses the same rules as setAvailableServices: matches on refersToItem, skips an article
     * already present, and offers the warranty with count 0 and maxCount equal to the item's
     * quantity.
     */
    public void setAvailableWarranties(ArrayList<BasketWarrantyDTO> warranties) {
        for (BasketItemDTO item : items) {
            if(item.article != null)
                for (BasketWarrantyDTO warranty : warranties) {
                    if(warranty.refersToItem != item.article.intValue())
                        continue; // not a warranty for current item
                    if(item.getWarrantyByArticle(warranty.article) == null) {
                        warranty.maxCount = item.count;
                        warranty.count = 0;
                        item.addWarranty(warranty);
                    }
                }
        }
    }

    /**
     * Resets both loaded flags so that hasDigitalDeliveryOnly and getDeliveryMinPrice treat the
     * offers as not loaded until new lists are set.
     */
    public void clearDeliveryOffers() {
        availableDeliveries.clear();
        availablePickupPoints.clear();
        deliveriesInitialized = false;
        pickupsInitialized = false;
    }

    /**
     * Stores the caller's list itself and marks deliveries as loaded, even when the list is empty.
     */
    public void setDeliveries(ArrayList<DeliveryDTO> deliveries) {
        this.availableDeliveries = deliveries;
        deliveriesInitialized = true;
    }

    public void setPickups(ArrayList<PickupPointDTO> pickups) {
        this.availablePickupPoints = pickups;
        pickupsInitialized = true;
    }

    public DeliveryDTO findDeliveryOffer(String deliveryOfferId) {

        if(!availableDeliveries.isEmpty())
            for (DeliveryDTO offer : availableDeliveries) {
                // The offer's own id is the receiver of equals, so every stored offer needs a
                // non-null deliveryOfferId; the first match wins.
                if(offer.deliveryOfferId.equals(deliveryOfferId)){
                    return offer;
                }
            }
        return null;
    }

    public PickupPointDTO findPickupOffer(String locationId) {

        if(!availablePickupPoints.isEmpty())
            for (PickupPointDTO offer : availablePickupPoints) {
                if(offer.id.equals(locationId)){
                    return offer;
                }
            }
        return null;
    }

    public int getPickupPointsCount() {
        return availablePickupPoints.size();
    }

    /**
     * Returns -1 when offers are not loaded or the list is empty; otherwise returns the lowest
     * price, so prices 300, 0 and 150 give 0.
     */
    public int getDeliveryMinPrice() {

        int minPrice = -1;
        if (deliveriesInitialized && !availableDeliveries.isEmpty())
            for (DeliveryDTO deliveryDTO : availableDeliveries) {
                if (minPrice == -1 || minPrice > deliveryDTO.price)
                    minPrice = deliveryDTO.price;
            }

        return minPrice;
    }

    /**
     * Uses the pickup point's title as its address; the result is null while pickup points are not
     * loaded or the location is not among them.
     */
    public String getPickupAddress() {

        if (pickupLocationId != null) {
            PickupPointDTO pickupPoint = findPickupOffer(pickupLocationId);
            if (pickupPoint != null && pickupPoint.title != null)
                return pickupPoint.title;
        }

        return null;
    }

    public PickupPointDTO getPickupPoint() {

        if(pickupLocationId != null)
            return findPickupOffer(pickupLocationId);
        else
            return null;

    }

    public Date getPickupDateTimeAvailable() {
        return pickupDateTimeAvailable;
    }

    public String getDeliveryAddress() {
        return deliveryAddress;
    }

    public Date getDeliveryDate() {
        return deliveryDate;
    }
    /**
     * Collects the start of each day on which some offer can deliver: an express offer adds the
     * day of its dateTimeAvailable, and other offers add the day of each interval. Cutting off the
     * time makes intervals at 10:00 and 18:00 on the same day collapse into one entry through the
     * contains check. Each day is then wrapped in a Calendar in the default time zone, in the
     * order the days were collected.
     */
    public Calendar[] getAvailableDeliveryDates() {

        ArrayList<Date> availableDates = new ArrayList<>();

        if (availableDeliveries != null && !availableDeliveries.isEmpty())
            for (DeliveryDTO delivery : availableDeliveries) {
                ArrayList<DeliveryIntervalDTO> intervals = delivery.getIntervals();

                if(delivery.isExspress){
                    availableDates.add(CoreUtils.startOfDay(delivery.dateTimeAvailable));//добавим дату + убираем время (для адекватности сравнения на дубликат в массиве)
                }else {
                    for (DeliveryIntervalDTO interval : intervals) {
                        Date date = CoreUtils.startOfDay(interval.getFromDate());
                        if (!availableDates.contains(date))
                            availableDates.add(date);
                    }
                }
            }

        Calendar[] calendarArray = new Calendar[availableDates.size()];
        for (int i = 0; i < availableDates.size(); i++) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(availableDates.get(i));
            calendarArray[i] = calendar;
        }

        return calendarArray;
    }

    public String getDeliveryIntervalId() {
        return deliveryIntervalId;
    }

    /**
     * STANDARD offers return their interval for the chosen date. PRECISE offers return it only
     * when its id equals the stored deliveryIntervalId. Any other type, a missing offer or a
     * missing date gives null. getDeliveryInfo is called twice, and both calls refresh the
     * address.
     */
    public DeliveryIntervalDTO getCurrentDeliveryInterval() {
        String deliveryOfferId = getDeliveryInfo() != null ? getDeliveryInfo().deliveryOfferId : null;
        if(deliveryOfferId != null){
            DeliveryDTO currentDeliveryOffer = findDeliveryOffer(deliveryOfferId);
            Date deliveryDate = getDeliveryDate();
            if(currentDeliveryOffer != null && deliveryDate != null && currentDeliveryOffer.type != null)
                switch (currentDeliveryOffer.type){
                    case STANDARD:
                        return currentDeliveryOffer.getIntervalForDate(deliveryDate);
                    case PRECISE:
                        DeliveryIntervalDTO interval = currentDeliveryOffer.getIntervalForDate(deliveryDate);
                        String deliveryInterval = getDeliveryIntervalId();
                        if(interval != null && (interval.id == null || !interval.id.equals(deliveryInterval)))
                            interval = null;
                        return interval;
                }
        }
        return null;
    }

    /**
     * Takes at most one interval per offer for the given date and sorts them with the natural
     * order of DeliveryIntervalDTO.
     */
    public ArrayList<DeliveryIntervalDTO> getAvailableDeliveryIntervals(Date deliveryDate) {

        ArrayList<DeliveryIntervalDTO> availableIntervals = new ArrayList<>();

        if (availableDeliveries != null && !availableDeliveries.isEmpty()) {
            for (DeliveryDTO deliveryDTO : availableDeliveries) {
                DeliveryIntervalDTO interval = deliveryDTO.getIntervalForDate(deliveryDate);
                if (interval != null)
                    availableIntervals.add(interval);
            }
        }

        Collections.sort(availableIntervals);
        return availableIntervals;
    }

    /**
     * Both this and getDeliveryPrice return the price of the basket delivery line whatever its
     * type, or 0 when no delivery choice is complete.
     */
    public int getPickupPrice() {
        BasketDeliveryDTO delivery = getDeliveryInfo();
        return delivery != null ? delivery.price : 0;
    }

    public int getDeliveryPrice() {
        BasketDeliveryDTO delivery = getDeliveryInfo();
        return delivery != null ? delivery.price : 0;
    }

    /**
     * The list's size is read for the log before it is stored, so a null list throws
     * NullPointerException here; an empty list still marks payment types as loaded.
     */
    public void setPaymentTypes(ArrayList<PaymentTypeDTO> paymentTypes) {

        CoreUtils.logDebug("PAYMENT_TYPE_TAG", "payments is " + paymentTypes.size());
        this.availablePaymentTypes = paymentTypes;
        paymentTypesInitialized = true;
    }

    /**
     * Returns the loaded payment type whose code equals paymentTypeId, or null when no id is set
     * or the types are not loaded.
     */
    public PaymentTypeDTO getCurrentPaymentType() {

        if (paymentTypeId != null) {
            for (int i = 0; i < availablePaymentTypes.size(); i++) {
                if (paymentTypeId.equals(availablePaymentTypes.get(i).code)) {
                    return availablePaymentTypes.get(i);
                }
            }
        }
        return null;
    }

    public void setBasketBonuses(int bonuses) {
        basketBonuses = bonuses;
    }

    public int getBonuses() {
        return basketBonuses;
    }

    public boolean isCashPaymentTypeAvailable() {
        if (availablePaymentTypes != null) {
            for (PaymentTypeDTO paymentType : availablePaymentTypes) {
                if (BaseBasketDataProvider.PaymentType.Cash.toString().equals(paymentType.code))
                    return true;
            }
        }
        return false;

    }


    /**
     * Which codes count as card payments is decided by the NormalBasketDataProvider singleton, not
     * by this class.
     */
    public boolean isOnlinePaymentTypeAvailable() {
        if (availablePaymentTypes != null) {
            for (PaymentTypeDTO paymentType : availablePaymentTypes) {
                if (NormalBasketDataProvider.getInstance().isCreditCardPayment(paymentType.code))
                    return true;
            }
        }
        return false;
    }


    public boolean isSberbankAvailable() {
        if (availablePaymentTypes != null) {
            for (PaymentTypeDTO paymentType : availablePaymentTypes) {
                if (BaseBasketDataProvider.PaymentType.SberbankCreditCard.toString().equals(paymentType.code))
                    return true;
            }
        }
        return false;

    }

    public boolean isMastercardAvailable() {
        if (availablePaymentTypes != null) {
            for (PaymentTypeDTO paymentType : availablePaymentTypes) {
                if (BaseBasketDataProvider.PaymentType.Mastercard.toString().equals(paymentType.code))
                    return true;
            }
        }
        return false;

    }

    /**
     * Returns the promo data of the first payment type whose code matches; each stored type needs
     * a non-null code.
     */
    public PaymentTypeOptionsJM.PromoData getPromoData(String paymentType) {
        if (availablePaymentTypes != null) {
            for (PaymentTypeDTO ptdto : availablePaymentTypes) {
                if(ptdto.code.equals(paymentType)) {
                    return ptdto.promoData;
                }
            }
        }
        return null;
    }

    public boolean isBonusesPaymentAvailable() {
        if (availablePaymentTypes != null) {
            for (PaymentTypeDTO paymentType : availablePaymentTypes) {
                if (paymentType.isBonusesAvailable) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Starts from a fixed Russian label for cash and replaces it with the annotation of every cash
     * type that has one, so the last such type in the list wins.
     */
    public String getCashPaymentTypeAnnotation() {

        String annotation = "Наличными";
        if (availablePaymentTypes != null) {
            for (PaymentTypeDTO paymentType : availablePaymentTypes) {
                annotation = BaseBasketDataProvider.PaymentType.Cash.toString().equals(paymentType.code) && paymentType.annotation != null ? paymentType.annotation : annotation;
            }
        }
        return annotation;
    }

    @Override
    public String toString() {

        String out = "BasketDTO@" + hashCode();
        String basket3Id = "basket3Id: " + this.basket3Id;
        String deliveryOffers = ", availableDeliveries: " + availableDeliveries;
        String pickupPoints = ", availablePickups: " + availablePickupPoints;
        out += "{" + basket3Id + deliveryOffers + pickupPoints + "}";

        return out;
    }


    /**
     * The lists are copied with ArrayList.clone, so the copy gets new lists that hold the same
     * element objects. deliveryDate, couponInfo and basketDeliveryInfo are copied, but
     * pickupDateTimeAvailable and paymentStatus are shared. Fields not assigned here, such as
     * serviceMargin, preorderReleaseDate, parentSplitBasket3id, basketBonuses and the split
     * fields, keep their defaults in the copy.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {

        BasketDTO basketCopy = new BasketDTO();
        basketCopy.basket3Id = basket3Id;
        basketCopy.basket3requestId = basket3requestId;
        basketCopy.basketType = basketType;
        basketCopy.blocked = blocked;
        basketCopy.finished = finished;
        basketCopy.isTestOrder = isTestOrder;
        basketCopy.orderSource = orderSource;
        basketCopy.customerUserId = customerUserId;
        basketCopy.customerName = customerName;
        basketCopy.customerSurname = customerSurname;
        basketCopy.customerEmail = customerEmail;
        basketCopy.customerPhone = customerPhone;
        basketCopy.deliveryType = deliveryType;
        basketCopy.pickupLocationId = pickupLocationId;
        basketCopy.pickupDateTimeAvailable = pickupDateTimeAvailable;
        basketCopy.deliveryOfferId = deliveryOfferId;
        basketCopy.deliveryAddress = deliveryAddress;
        basketCopy.deliveryDate = (deliveryDate != null) ? new Date(deliveryDate.getTime()) : null;
        basketCopy.deliveryIntervalId = deliveryIntervalId;
        basketCopy.serviceAddress = serviceAddress;
        basketCopy.paymentTypeId = paymentTypeId;
        basketCopy.couponCode = couponCode;
        basketCopy.couponCampaignCode = couponCampaignCode;
        basketCopy.total = total;
        basketCopy.totalDiscount = totalDiscount;
        basketCopy.items = (items != null) ? (ArrayList<BasketItemDTO>) items.clone() : null;
        basketCopy.availablePaymentTypes = (availablePaymentTypes != null) ? (ArrayList<PaymentTypeDTO>) availablePaymentTypes.clone() : null;
        basketCopy.availableDeliveries = (availableDeliveries != null) ? (ArrayList<DeliveryDTO>) availableDeliveries.clone() : null;
        basketCopy.availablePickupPoints = (availablePickupPoints != null) ? (ArrayList<PickupPointDTO>) availablePickupPoints.clone() : null;
        basketCopy.discounts = (discounts != null) ? (ArrayList<BasketDiscountDTO>) discounts.clone() : null;
        basketCopy.discountInjections = (discountInjections != null) ? (ArrayList<DiscountInjectionsJM.Injection>) discountInjections.clone() : null;
        basketCopy.couponInfo = (couponInfo != null) ? (BasketCouponDTO) couponInfo.clone() : null;

        CoreUtils.logDebug(BasketDTO.class.getSimpleName(), " Clone basketDeliveryINfo is " + basketDeliveryInfo);


        basketCopy.basketDeliveryInfo = (basketDeliveryInfo != null) ? (BasketDeliveryDTO) basketDeliveryInfo.clone() : null;
        basketCopy.error = error;
        basketCopy. orderId = orderId;
        basketCopy.paymentHTML = paymentHTML;
        basketCopy.deliveriesInitialized = deliveriesInitialized;
        basketCopy.pickupsInitialized = pickupsInitialized;
        basketCopy.paymentTypesInitialized = paymentTypesInitialized;
        basketCopy.paymentStatus = paymentStatus;
        return basketCopy;
    }

    /**
     * Wraps the single-argument constructor as an RxJava Function so that a stream of basket
     * mirrors can be mapped to DTOs.
     */
    public static Function<GetBasketJM, BasketDTO> mapFromGetBasketJM(){
        return new Function<GetBasketJM, BasketDTO>() {
            @Override
            public BasketDTO apply(@NonNull GetBasketJM value) throws Exception {
                return new BasketDTO(value);
            }
        };
    }


    /**
     * The article is parsed as an int first, so a non-numeric string throws NumberFormatException.
     * If a top-level item has that article, only that item's metadata id is returned and the
     * labelled break stops the whole search. Until then, every item whose selected services or any
     * of its warranties match adds its own metadata id, while a matching gift adds the gift's
     * metadata id.
     */
    public ArrayList<String> getItemMetadataIds(String article) {
        ArrayList<String> metadataIds = new ArrayList<>();
        search:
        for (BasketItemDTO item : items) {
            if(item.article.equals(Integer.parseInt(article))){
                metadataIds.add(item.lineItemMetadataId);
                break search;
            }
            if(item.services != null){
                for (BasketServiceDTO service : item.getSelectedServices()) {
                    if(String.valueOf(service.article).equals(article)){
                        metadataIds.add(item.lineItemMetadataId);
                    }
                }
            }
            if(item.warranties != null){
                for (BasketWarrantyDTO warranty : item.warranties) {
                    if(String.valueOf(warranty.article).equals(article)){
                        metadataIds.add(item.lineItemMetadataId);
                    }
                }
            }
            if(item.gifts != null){
                for (BasketItemDTO gift : item.gifts) {
                    if(String.valueOf(gift.article).equals(article)){
                        metadataIds.add(gift.lineItemMetadataId);
                    }
                }
            }
        }
        return  metadataIds;
    }

    /**
     * Runs in two steps. First, if Mastercard is offered and its promo has a campaign code,
     * discounts with that campaign get an annotation made of a fixed Russian word for discount,
     * the value and then "%" or ".-"; a value of 10 with percentage set gives that word followed
     * by "10%". Second, injections whose hint campaign id equals a discount's campaign overwrite
     * that discount's annotation with the hint title, so the injection wins over the Mastercard
     * text. The injection list must be non-null.
     */
    public void setDiscountInjections(ArrayList<DiscountInjectionsJM.Injection> injections) {
        discountInjections = injections;

        boolean hasMastercard = isMastercardAvailable();
        if (hasMastercard) {
            //adjust discount annotation
            PaymentTypeOptionsJM.PromoData mastercardPromoData = getPromoData(PaymentTypeDTO.PaymentCode.MASTERCARD.toString());
            if(mastercardPromoData != null && mastercardPromoData.campaignCode != null && !mastercardPromoData.campaignCode.isEmpty()){
                for (BasketDiscountDTO discount : discounts) {
                    if(discount.promoCampaignId != null){
                        if(discount.promoCampaignId.equals(mastercardPromoData.campaignCode)){
                            discount.annotation = "скидка " + mastercardPromoData.outcome.value +
                                    (mastercardPromoData.outcome.percentage ? "%" : ".-");
                        }
                    }
                }
            }
        }

        if (!injections.isEmpty() && !discounts.isEmpty() ) {
            for (BasketDiscountDTO discount : discounts) {
                for (DiscountInjectionsJM.Injection injection : injections) {
                    if (discount.promoCampaignId != null) {
                        if (injection.hint != null && discount.promoCampaignId.equals(injection.hint.campaignId)) {
                            discount.annotation = injection.hint.title;
                        }
                    }
                }
            }
        }

    }

    /**
     * Adds each item's quantity plus one for every selected gift, service and warranty, so an item
     * with count 2 and one selected service contributes 3.
     */
    public int getItemsCount() {
        int count = 0;
        for (BasketItemDTO item : items) {
            count += item.count;
            count += item.getSelectedGifts().size();
            count += item.getSelectedServices().size();
            count += item.getSelectedWarranties().size();
        }
        return count;
    }

    public boolean isBasketCanBeSplitted() {
        return canBeSoftSplitJM != null && canBeSoftSplitJM.splitResult;
    }

    /**
     * The preview counts as done only when splitting is allowed and preview baskets have been
     * stored.
     */
    public boolean isBasketSplitePreviewDone() {
        return isBasketCanBeSplitted() && splitePreviewBasketJM != null;
    }

    public BasketItemDTO findBasketItemByArticle(int article) {
        for (BasketItemDTO basketItemDTO : items) {
            // The Integer article is unboxed for the == comparison with the int, so an item with a
            // null article throws NullPointerException.
            if(basketItemDTO.article == article)
                return basketItemDTO;
        }

        return null;
    }
}
