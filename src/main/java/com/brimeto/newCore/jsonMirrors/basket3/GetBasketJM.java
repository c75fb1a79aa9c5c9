/*
 * Mirrors a full basket3 reply: customer, delivery, payment and coupon fields, totals and a list
 * of lines. Each BasketItemLine classifies itself from its lineType, virtualType,
 * subscriptionType, refersToItem and promoCampaignId strings. Callers can then tell goods, gifts,
 * services, delivery, coupons, warranties and campaign discounts apart without reading the JSON
 * again. Detecting digital subscriptions also consults the shared SubscriptionSubtypes singleton.
 * PromoData, Outcomes and AppliedCampaign describe applied promo campaigns and their results.
 */
package com.brimeto.newCore.jsonMirrors.basket3;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.brimeto.core.SubscriptionSubtypes;
import com.brimeto.core.data.bunnyObjects.SubscriptionSubtype;
import com.brimeto.core.data.item.ItemPrice;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("UnusedDeclaration")
public class GetBasketJM {

    @SerializedName("preview_id")
    public String preview_id;

    @SerializedName("promo_messages")
    public PromoMessages promoMessages;

    @SerializedName("customer_phone")
    @Expose
    public String customerPhone;

    @SerializedName("shipping_type_id")
    @Expose
    public String shippingTypeId;

    @SerializedName("callcenter_agent_id")
    @Expose
    public String callcenterAgentId;

    @SerializedName("preorder_release_date")
    public String preorderReleaseDate;

    @SerializedName("lines_count_without_virtual")
    @Expose
    public Integer linesCountWithoutVirtual;

    @SerializedName("payment_type_id")
    @Expose
    public String paymentTypeId;

    @SerializedName("updated_at")
    @Expose
    public String updatedAt;

    @SerializedName("delivery_offer_id")
    @Expose
    public String deliveryOfferId;

    @SerializedName("delivery_service_option")
    @Expose
    public String deliveryServiceOption;

    @SerializedName("ocp_order_id")
    @Expose
    public String ocpOrderId;

    @SerializedName("address")
    @Expose
    public String address;

    @SerializedName("part_of_split")
    @Expose
    public Boolean partOfSplit;

    @SerializedName("customer_name")
    @Expose
    public String customerName;

    @SerializedName("customer_ip_address")
    @Expose
    public String customerIpAddress;

    @SerializedName("pickup_datetime_available")
    @Expose
    public String pickupDatetimeAvailable;

    @SerializedName("pickup_location_id")
    @Expose
    public String pickupLocationId;

    @SerializedName("comment")
    @Expose
    public String comment;

    @SerializedName("order_source")
    @Expose
    public String orderSource;

    /**
     * Primitive boolean, so a missing key reads as false, while boxed flags such as finished or
     * freeDelivery read as null.
     */
    @SerializedName("blocked")
    @Expose
    public boolean blocked;

    @SerializedName("customer_email")
    @Expose
    public String customerEmail;

    /**
     * deliveryCost, totalDiscount and total are boxed Integers, so each may be null when absent
     * and must be checked before unboxing.
     */
    @SerializedName("delivery_cost")
    @Expose
    public Integer deliveryCost;

    @SerializedName("basket_type")
    @Expose
    public String basketType;

    @SerializedName("lines_count")
    @Expose
    public Integer linesCount;

    @SerializedName("delivery_rate_id")
    @Expose
    public String deliveryRateId;

    @SerializedName("total_item_count_without_virtual")
    @Expose
    public Integer totalItemCountWithoutVirtual;

    @SerializedName("is_test_order")
    @Expose
    public Boolean isTestOrder;

    @SerializedName("total_discount")
    @Expose
    public Integer totalDiscount;

    @SerializedName("order_id")
    @Expose
    public String orderId;

    @SerializedName("service_margin_zone_id")
    @Expose
    public String serviceMarginZoneId;

    @SerializedName("delivery_date_iso8601")
    @Expose
    public String deliveryDateIso8601;

    @SerializedName("channel")
    @Expose
    public String channel;

    @SerializedName("delivery_rate_type")
    @Expose
    public String deliveryRateType;

    @SerializedName("customer_surname")
    @Expose
    public String customerSurname;

    @SerializedName("commercial_offer_id")
    @Expose
    public String commercialOfferId;

    @SerializedName("finished")
    @Expose
    public Boolean finished;

    @SerializedName("sale_location_id")
    @Expose
    public String saleLocationId;

    @SerializedName("coupon_code")
    @Expose
    public String couponCode;

    @SerializedName("coupon_campaign_code")
    @Expose
    public String couponCampaignCode;

    @SerializedName("free_delivery")
    @Expose
    public Boolean freeDelivery;

    @SerializedName("basket3_id")
    @Expose
    public String basket3Id;

    @SerializedName("customer_additional_phone")
    @Expose
    public String customerAdditionalPhone;

    @SerializedName("delivery_interval_id")
    @Expose
    public String deliveryIntervalId;

    @SerializedName("session_id")
    @Expose
    public String sessionId;

    @SerializedName("delivery_floor")
    @Expose
    public Integer deliveryFloor;

    @SerializedName("total")
    @Expose
    public Integer total;

    @SerializedName("basket3_request_id")
    @Expose
    public String basket3RequestId;

    @SerializedName("customer_ocp_pan")
    @Expose
    public String customerOcpPan;

    @SerializedName("customer_user_id")
    @Expose
    public String customerUserId;

    @SerializedName("service_address")
    @Expose
    public String serviceAddress;

    @SerializedName("delivery_type")
    @Expose
    public String deliveryType;

    @SerializedName("delivery_address")
    @Expose
    public String deliveryAddress;

    @SerializedName("customer_wants_to_subscribe")
    @Expose
    public String customerWantsToSubscribe;

    @SerializedName("parent_split_basket3_id")
    @Expose
    public String parentSplitBasket3Id;

    @SerializedName("last_request_date")
    @Expose
    public String lastRequestDate;

    /**
     * Null when the reply has no lines key; each entry is a BasketItemLine classified by the
     * methods below.
     */
    @SerializedName("lines")
    @Expose
    public ArrayList<BasketItemLine> basketItemLines = null;

    /**
     * Holds the coupon message strings from the promo_messages object.
     */
    public class PromoMessages {

        @SerializedName("coupon")
        public ArrayList<String> couponMessages;
    }

    /**
     * One basket line. Its classifier methods call equals on the literal, not the field, so a null
     * lineType, virtualType or subscriptionType yields false instead of throwing.
     */
    public class BasketItemLine {

        @SerializedName("coupon_code")
        @Expose
        public String couponCode;

        @SerializedName("created_at")
        @Expose
        public String createdAt;

        @SerializedName("emitent_article")
        @Expose
        public Object emitentArticle;

        /**
         * price, count and oldPrice are primitive ints, so absent values read as 0.
         */
        @SerializedName("price")
        @Expose
        public int price;

        @SerializedName("article")
        @Expose
        public String article;

        @SerializedName("old_price_percent_difference")
        @Expose
        public Object oldPricePercentDifference;

        @SerializedName("virtual_type")
        @Expose
        public String virtualType;

        @SerializedName("count")
        @Expose
        public int count;

        @SerializedName("full_item")
        @Expose
        public FullItem fullItem;

        @SerializedName("stock_location_id")
        @Expose
        public String stockLocationId;

        @SerializedName("line_type")
        @Expose
        public String lineType;

        @SerializedName("price_target")
        @Expose
        public Object priceTarget;

        @SerializedName("created_by_callcenter")
        @Expose
        public Boolean createdByCallcenter;

        @SerializedName("benefit_type")
        @Expose
        public String benefitType;

        @SerializedName("is_virtual")
        @Expose
        public Boolean isVirtual;

        @SerializedName("old_price")
        @Expose
        public int oldPrice;

        @SerializedName("subscription_type")
        @Expose
        public String subscriptionType;

        @SerializedName("old_price_difference")
        @Expose
        public Object oldPriceDifference;

        @SerializedName("ocp_balance_type")
        @Expose
        public Object ocpBalanceType;

        @SerializedName("refers_to_item")
        @Expose
        public String refersToItem;

        @SerializedName("line_item_metadata_id")
        @Expose
        public String lineItemMetadataId;

        @SerializedName("benefit")
        @Expose
        public Integer benefit;

        @SerializedName("promo_campaign_id")
        @Expose
        public String promoCampaignId;

        /**
         * True for plain item lines and for subscription lines that pass isDigitalItem; for
         * example lineType "Item" qualifies because the check ignores case.
         */
        public boolean isItem() {
            return isNonDigitalItem() || isDigitalItem();
        }

        public boolean isNonDigitalItem() {
            return "item".equalsIgnoreCase(lineType);
        }

        /**
         * Requires lineType SUBSCRIPTION in any case, a non-empty subtype list from the
         * SubscriptionSubtypes singleton, and a subtype whose id equals subscriptionType exactly
         * with saleWithProducts false. For subscriptionType "x", a subtype with id "x" and
         * saleWithProducts true gives false, while one with saleWithProducts false gives true.
         */
        private boolean isDigitalItem() {
            if (!"SUBSCRIPTION".equalsIgnoreCase(lineType)) return false;

            ArrayList<SubscriptionSubtype> types = SubscriptionSubtypes.getInstance().getSubtypes();
            if (types == null || types.isEmpty()) return false;

            // a subscription counts as a digital item when a matching subtype is not sold with products
            for (SubscriptionSubtype item : types) {
                // subscriptionType is passed as the argument, so a null value never matches and
                // the loop returns false. The first matching subtype not sold with products ends
                // the loop at once.
                if (item.id.equals(subscriptionType) && !item.saleWithProducts) return true;
            }

            return false;
        }

        /**
         * Both comparisons ignore case, so a SUBSCRIPTION line of type "CERT_WARRANTY_PLUS" also
         * counts. A warranty line may also pass isDigitalItem, depending on the subtype list.
         */
        public boolean isWarranty() {
            return "SUBSCRIPTION".equalsIgnoreCase(lineType) && "cert_warranty_plus".equalsIgnoreCase(subscriptionType);
        }

        public boolean isDiscount() {
            return false;
        }

        /**
         * Unlike most checks here, both matches are case-sensitive: virtualType "Gift" or lineType
         * "ITEM" returns false. Any gift line also satisfies isNonDigitalItem, because "item"
         * matches lineType ignoring case.
         */
        public boolean isGift() {
            return "gift".equals(virtualType) && "item".equals(lineType);
        }

        /**
         * Matches a service line attached to another line: lineType service, a virtualType other
         * than delivery (null counts as other), and a non-null refersToItem. Because of the
         * virtualType test, isService and isDelivery are never both true for one line.
         */
        public boolean isService() {
            return "service".equalsIgnoreCase(lineType)
                    && !"delivery".equalsIgnoreCase(virtualType)
                    && refersToItem != null;
        }

        /**
         * Ignores refersToItem. A service line with a null refersToItem and a non-delivery
         * virtualType is therefore neither service nor delivery.
         */
        public boolean isDelivery() {
            return "service".equalsIgnoreCase(lineType) && "delivery".equalsIgnoreCase(virtualType);
        }

        /**
         * Case-sensitive on both fields: lineType must be exactly stats and virtualType exactly
         * statistical.
         */
        public boolean isCoupon() {
            return "stats".equals(lineType) && "statistical".equals(virtualType);
        }

        /**
         * Looks only at virtualType, case-sensitively, whatever the lineType.
         */
        public boolean isServiceMargin() {
            return "service_margin".equals(virtualType);
        }

        /**
         * True for either of two fixed campaign codes compared ignoring case, so every line that
         * passes isMastercardDiscount also passes this check.
         */
        public boolean isNpercentDiscount() {
            return "36304_basket".equalsIgnoreCase(promoCampaignId) || isMastercardDiscount();
        }

        public boolean isMastercardDiscount() {
            return "36072_basket".equalsIgnoreCase(promoCampaignId);
        }
    }

    /**
     * Product details embedded in a line. stock_status is parsed into ItemPrice.StockStatus, so
     * its JSON values must fit that type.
     */
    public class FullItem {

        @SerializedName("quantity")
        @Expose
        public int quantity = 0;

        @SerializedName("title")
        @Expose
        public String title;

        @SerializedName("categories")
        @Expose
        public ArrayList<Category> categories = null;

        @SerializedName("brand_title")
        @Expose
        public String brandTitle;

        @SerializedName("stock_status")
        @Expose
        public ItemPrice.StockStatus stockStatus;

        @SerializedName("slug")
        @Expose
        public String slug;

        @SerializedName("model")
        @Expose
        public String model;

        @SerializedName("article")
        @Expose
        public String article;

    }

    /**
     * Category entry. slug is Object-typed, so Gson keeps its raw JSON form, while fullPath, title
     * and id are strings.
     */
    public class Category {

        @SerializedName("slug")
        @Expose
        public Object slug;

        @SerializedName("full_path")
        @Expose
        public String fullPath;

        @SerializedName("title")
        @Expose
        public String title;

        @SerializedName("id")
        @Expose
        public String id;

    }

    public class PromoData {

        @SerializedName("applied_campaigns")
        @Expose
        public List<AppliedCampaign> appliedCampaigns = null;

    }

    /**
     * All three values are boxed, so any of them may be null when its key is absent.
     */
    public class Outcomes {

        @SerializedName("absolute_discount")
        @Expose
        public Integer absoluteDiscount;

        @SerializedName("percentage_discount")
        @Expose
        public Integer percentageDiscount;

        @SerializedName("free_delivery")
        @Expose
        public Boolean freeDelivery;
    }

    /**
     * One applied campaign: its code, the outcome names listed as possible, and the Outcomes
     * object actually recorded.
     */
    public class AppliedCampaign {

        @SerializedName("campaign_code")
        @Expose
        public String campaignCode;

        @SerializedName("possible_outcomes")
        @Expose
        public List<String> possibleOutcomes = null;

        @SerializedName("outcomes")
        @Expose
        public Outcomes outcomes;
    }

}
