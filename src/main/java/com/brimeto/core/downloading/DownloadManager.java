/*
 * Builds request operations for the app's server endpoints and hands them all to one shared
 * DownloadQueue. Each enqueue method creates an operation and sets its URL, its HTTP method when
 * given, and an offline flag or a requestCount tag where needed. It then fills either a form map
 * (postParams) or a Gson-serialized JSON body and calls queue.add. getInstance must run before
 * anything else, because it creates both the singleton and the static queue and starts a timer
 * that keeps asking the queue to start waiting work. requestCount also serves as the tag that
 * cancelByTag and cancelByTags match on.
 */
package com.brimeto.core.downloading;

import android.provider.Settings;

import com.google.gson.Gson;
import com.brimeto.AppContextHolder;
import com.brimeto.Keystore;
import com.brimeto.core.AppPaths;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.data.catalog.Category;
import com.brimeto.core.data.support.Item;
import com.brimeto.core.dataModels.bunny.CommentsDataModel;
import com.brimeto.core.downloading.downloadOperations.ArticlePriceInStoreOperation;
import com.brimeto.core.downloading.downloadOperations.BaseDownloadOperation;
import com.brimeto.core.downloading.downloadOperations.AppVersionsDownloadOperation;
import com.brimeto.core.downloading.downloadOperations.BonusDownloadOperation;
import com.brimeto.core.downloading.downloadOperations.CatalogDownloadOperation;
import com.brimeto.core.downloading.downloadOperations.DownloadRequest;
import com.brimeto.core.downloading.downloadOperations.ImageDownloadOperation;
import com.brimeto.core.downloading.downloadOperations.ItemListDownloadOperation;
import com.brimeto.core.downloading.downloadOperations.MvideoModeDownloadOperation;
import com.brimeto.core.downloading.downloadOperations.PromosDownloadOperation;
import com.brimeto.core.downloading.downloadOperations.SaleLocationsDownloadOperation;
import com.brimeto.core.downloading.downloadOperations.SendPushOperation;
import com.brimeto.core.downloading.downloadOperations.SvgDownloadOperation;
import com.brimeto.core.downloading.downloadOperations.base.categories.CategoriesDownloadOperation;
import com.brimeto.core.downloading.downloadOperations.base.comments.CommentsDownloadOperation;
import com.brimeto.core.downloading.downloadOperations.base.comments.VoteCommentDownloadOperation;
import com.brimeto.core.downloading.downloadOperations.base.compare.CompareItemsDownloadOperation;
import com.brimeto.core.downloading.downloadOperations.orderStatus.OrderStatusOperation;
import com.brimeto.core.downloading.downloadOperations.subscriptions.ItemByEanDownloadOperation;
import com.brimeto.core.downloading.downloadOperations.subscriptions.ItemDownloadOperation;
import com.brimeto.core.downloading.downloadOperations.subscriptions.ItemsDownloadOperation;
import com.brimeto.core.downloading.downloadOperations.subscriptions.SubscriptionSubtypeOperation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class DownloadManager {
    private static final String TAG = DownloadManager.class.getSimpleName();
    /**
     * One Gson instance serializes every JSON body built here; the bodies are plain maps and
     * lists, so no custom adapters are needed.
     */
    private static final Gson gson = new Gson();
    private static DownloadManager instance;
    /**
     * Static and null until the first getInstance call; every enqueue and cancel method
     * dereferences it.
     */
    private static DownloadQueue queue;

    private DownloadManager() {
    }

    /**
     * The first call creates the instance, the queue and a java.util.Timer; later calls return the
     * same instance and leave the running timer alone.
     */
    public static DownloadManager getInstance() {
        if (null == instance) {
            instance = new DownloadManager();
            queue = new DownloadQueue();

            // Periodically check queue and call queue.processQueue() method
            Timer timer = new Timer();
            // The queue otherwise only tries to start work when an operation is added or removed,
            // so this periodic call lets waiting operations start once slots free up without any
            // other event. It runs on the Timer's own thread, and processQueue takes the queue's
            // lock itself.
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    queue.processQueue();
                }
            };

            // Run task with a delay of 1 second
            // and check queue for pending tasks every 2 seconds
            timer.schedule(timerTask, 1000, 2000);
        }

        return instance;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Refusing to clone keeps the singleton from being copied.
        throw new CloneNotSupportedException();
    }

    /**
     * Matches on requestCount, so every queued operation created with that value is cancelled,
     * whether running or waiting. An add whose background task has not yet run is not in the list
     * and is missed.
     */
    public void cancelByTag(int requestCount) {
        queue.cancelByTag(requestCount);
    }

    public void cancelByTags(ArrayList<Integer> requestCounts) {
        for (Integer c: requestCounts) {
            // Nulls are skipped because unboxing null into cancelByTag's int parameter would throw
            // NullPointerException.
            if (c != null)
                cancelByTag(c);
        }
    }

    /**
     * POST to the versions URL with neither body nor postParams set.
     */
    public void enqueueMainRequest() {
        AppVersionsDownloadOperation op = new AppVersionsDownloadOperation();
        op.url = AppPaths.getVersionJsonUrl();
        op.requestType = BaseDownloadOperation.RequestType.POST;
        queue.add(op);
    }

    /**
     * Image request tagged with requestCount so callers can cancel it. No requestType is set, so
     * the operation keeps whatever default BaseDownloadOperation gives it.
     */
    public void enqueueSearch(String urlForReserve, String itemId, int width, int reserveHeight, int requestCount, boolean isFullURL) {
        ImageDownloadOperation op = new ImageDownloadOperation(itemId, width, reserveHeight, isFullURL);
        op.url = urlForReserve;
        op.offline = true;
        op.requestCount = requestCount;
        queue.add(op);
    }

    public void enqueueGetRequest(String url, String catalogCategoryId) {
        // The category id goes to the operation's constructor, not into the request; only the URL
        // identifies what is fetched.
        SvgDownloadOperation op = new SvgDownloadOperation(catalogCategoryId);
        op.url = url;
        op.requestType = BaseDownloadOperation.RequestType.GET;
        op.offline = true;
        queue.add(op);
    }

    /**
     * offline is set false here and in enqueueLocationsRequest, while the image, SVG and
     * category-item requests set it true.
     */
    public void enqueueConfigRequest() {
        ArticlePriceInStoreOperation op = new ArticlePriceInStoreOperation();
        op.url = AppPaths.getPriceAtStoreUrl();
        op.requestType = BaseDownloadOperation.RequestType.GET;
        op.offline = false;
        queue.add(op);
    }

    public void enqueueLocationsRequest() {
        MvideoModeDownloadOperation op = new MvideoModeDownloadOperation();
        op.url = AppPaths.getMvideoOnUrl();
        op.requestType = BaseDownloadOperation.RequestType.GET;
        op.offline = false;
        queue.add(op);
    }

    /**
     * Sends a JSON body, for example {"sale_location_id":"g1","extras":["type","has_basket",...]}
     * for group id g1. The extras array names the extra fields requested for each location.
     */
    public void enqueueSaleLocations(String current_sale_location_group_id) {
        SaleLocationsDownloadOperation op = new SaleLocationsDownloadOperation(false);
        op.url = Keystore.getBunnyReleaseUrl() + "sale_location.all_short";
        op.requestType = BaseDownloadOperation.RequestType.POST;

        Map<String, Object> bodyObj = new HashMap<>();
        ArrayList<String> args = new ArrayList<>();
        String[] array = new String[]{"type", "has_basket", "short_title", "location", "has_online_payments", "phone", "open_hours", "manager", "days_order_reserve", "sap_code", "images", "is_metro", "group.sale_location_group_id", "user_can_select_this_sale_location", "is_virtual"};

        Collections.addAll(args, array);
        bodyObj.put("sale_location_group_id", current_sale_location_group_id);
        bodyObj.put("extras", args);
        op.body = gson.toJson(bodyObj);
        queue.add(op);
    }

    public void enqueueSaleLocationGroups() {
        // Same operation class as enqueueSaleLocations but constructed with true, and with no body
        // or postParams added.
        SaleLocationsDownloadOperation op = new SaleLocationsDownloadOperation(true);
        op.url = Keystore.getBunnyReleaseUrl() + "sale_location.group.all";
        op.requestType = BaseDownloadOperation.RequestType.POST;
        queue.add(op);
    }

    /**
     * Uses form parameters rather than a JSON body. For example, on a tablet with timestamp null
     * and need_loc false, the map holds only sale_location, app_mode=tablet and v.
     */
    public void enqueueMainScreen(String sale_location_id, String timestamp, boolean need_loc) {
        PromosDownloadOperation op = new PromosDownloadOperation(sale_location_id);
        op.url = AppPaths.getPromoInfoUrl();
        op.requestType = BaseDownloadOperation.RequestType.POST;

        HashMap<String, String> postParams = new HashMap<>();
        postParams.put("sale_location", sale_location_id);

        if (CoreUtils.isTablet())
            postParams.put("app_mode", "tablet");
        else
            postParams.put("app_mode", "phone");

        // timestamp is optional; when null the key is left out entirely, not sent empty.
        if (timestamp != null)
            postParams.put("timestamp", timestamp);

        CoreUtils.logDebug(TAG, "TEMP: version_name = " + CoreUtils.getVersionName());
        postParams.put("v", CoreUtils.getVersionName());
        // The flag is sent only when true; false is expressed by leaving the key out.
        if (need_loc)
            postParams.put("need_main_screen_info", "true");
        op.postParams = postParams;
        queue.add(op);
    }

    /**
     * Same form style as enqueueMainScreen but with only sale_location and the optional timestamp.
     */
    public void enqueueCategories(String sale_location_id, String timestamp) {
        CatalogDownloadOperation op = new CatalogDownloadOperation(sale_location_id);
        op.url = AppPaths.getCatalogUrl();
        op.requestType = BaseDownloadOperation.RequestType.POST;

        HashMap<String, String> postParams = new HashMap<>();
        postParams.put("sale_location", sale_location_id);
        if (timestamp != null)
            postParams.put("timestamp", timestamp);
        op.postParams = postParams;
        queue.add(op);
    }

    /**
     * category must be non-null, since category.id is read for the form; the category object is
     * also passed on to the operation.
     */
    public void enqueueCategoryItems(String sale_location_id, Category category, String timestamp) {
        ItemListDownloadOperation op = new ItemListDownloadOperation(category, sale_location_id);
        op.url = AppPaths.getItemListUrl();
        op.requestType = BaseDownloadOperation.RequestType.POST;

        HashMap<String, String> postParams = new HashMap<>();
        postParams.put("sale_location", sale_location_id);
        postParams.put("category", category.id);
        // zip is always sent as the string "true".
        postParams.put("zip", "true");
        if (timestamp != null)
            postParams.put("timestamp", timestamp);
        op.postParams = postParams;
        op.offline = true;
        queue.add(op);
    }

    /**
     * The device id comes from Settings.Secure.ANDROID_ID, so AppContextHolder.context must be set
     * before this is called.
     */
    public void enqueueUserRegistration(String appId, String region) {
        SendPushOperation sendPushOperation = new SendPushOperation();
        sendPushOperation.url = AppPaths.getRegisterDeviceUrl();
        sendPushOperation.requestType = BaseDownloadOperation.RequestType.POST;

        HashMap<String, String> postParams = new HashMap<>();

        postParams.put("uid", Settings.Secure.getString(AppContextHolder.context.getContentResolver(), Settings.Secure.ANDROID_ID));
        postParams.put("token", appId);
        postParams.put("region", region);
        postParams.put("ostype", "android");
        postParams.put("mode", "prod");
        sendPushOperation.postParams = postParams;
        queue.add(sendPushOperation);
    }

    /**
     * Unlike the other methods, this one sets no requestType and no body. op.url holds only a
     * label, and the real work is two sub-requests passed through setOperations.
     */
    public void enqueueItemDetails(String sale_location_id, int itemId) {
        ItemDownloadOperation op = new ItemDownloadOperation(sale_location_id, itemId);
        op.url = "item.find_short + resizer.images";

        Map<String, Object> bodyObj = new HashMap<>();

        ArrayList<DownloadRequest> requests = new ArrayList<>();
        ArrayList<Integer> args = new ArrayList<>();
        ArrayList<String> extras = new ArrayList<>();
        String[] array = new String[]{"description", "categories", "brand_slug", "user_can_order", "old_price",
                "benefits", "model", "colors", "color_variants", "labels", "rating", "labels", "promo_rules_all", "video_urls", "city_stock", "features", "modifications", "product_type", "preorder_release_date"};

        args.add(itemId);
        Collections.addAll(extras, array);

        // articles is a one-element list holding the int itemId, so the JSON is e.g.
        // "articles":[42].
        bodyObj.put("articles", args);
        bodyObj.put("sale_location", sale_location_id);
        bodyObj.put("extras", extras);

        // The endpoint goes in setPath and the serialized JSON body in setUrl; the name "find"
        // labels this sub-request.
        requests.add(new DownloadRequest().setPath(Keystore.getBunnyReleaseUrl() + "item.find_short").setUrl(gson.toJson(bodyObj)).setName("find"));

        Map<String, Object> imgObj = new HashMap<>();
        // Here the article is sent as a string (e.g. "42"), while the "find" body above sends it
        // as a number inside a list.
        imgObj.put("article", Integer.toString(itemId));
        imgObj.put("size", "500x500");
        imgObj.put("format", "jpg");

        requests.add(new DownloadRequest().setPath(Keystore.getBunnyReleaseUrl() + "resizer.images").setUrl(gson.toJson(imgObj)).setName("img"));

        op.setOperations(requests);

        queue.add(op);
    }

    /**
     * Looks an item up by EAN instead of article id, tagged with requestCount so it can be
     * cancelled.
     */
    public void enqueueItemPrices(String sale_location_id, String ean, int requestCount) {
        ItemByEanDownloadOperation op = new ItemByEanDownloadOperation(ean);
        op.url = Keystore.getBunnyReleaseUrl() + "item.find_short";
        op.requestType = BaseDownloadOperation.RequestType.POST;
        op.requestCount = requestCount;

        ArrayList<String> eans = new ArrayList<>(1);
        eans.add(ean);

        ArrayList<String> extras = new ArrayList<>(1);
        extras.add("product_type");
        extras.add("labels");
        extras.add("city_stock");

        Map<String, Object> bodyObj = new HashMap<>();
        bodyObj.put("articles", null);
        bodyObj.put("slugs", null);
        // The EAN is wrapped in a one-element list under "eans", with sale_location and the three
        // extras alongside it.
        bodyObj.put("eans", eans);
        bodyObj.put("sale_location", sale_location_id);
        bodyObj.put("extras", extras);
        op.body = gson.toJson(bodyObj);
        queue.add(op);
    }

    /**
     * The ids arrive as strings and are converted to ints for the body, e.g. ["101","202"] becomes
     * "articles":[101,202]. A non-numeric id makes Integer.parseInt throw NumberFormatException,
     * and nothing is enqueued.
     */
    public void enqueueItemList(String sale_location_id, ArrayList<String> item_ids, ArrayList<Item> itemsArray, String pageUrl, int requestCount) {
        // itemsArray and pageUrl go only to the operation and are not sent. The queue never drops
        // a waiting ItemsDownloadOperation as a body duplicate, so repeated calls each stay
        // queued.
        ItemsDownloadOperation op = new ItemsDownloadOperation(sale_location_id, item_ids, itemsArray, pageUrl);
        op.url = Keystore.getBunnyReleaseUrl() + "item.find_short";
        op.requestType = BaseDownloadOperation.RequestType.POST;
        op.requestCount = requestCount;

        ArrayList<Integer> args = new ArrayList<>();
        for (int i = 0; i < item_ids.size(); i++) {
            args.add(Integer.parseInt(item_ids.get(i)));
        }

        ArrayList<String> extras = new ArrayList<>();
        String[] array = new String[]{"description", "categories", "brand_slug", "user_can_order", "old_price", "benefits", "model",
                "colors", "color_variants", "labels", "rating", "promo_rules_all", "video_urls", "city_stock", "features", "product_type"};
        Collections.addAll(extras, array);

        Map<String, Object> bodyObj = new HashMap<>();
        bodyObj.put("articles", args);
        bodyObj.put("sale_location", sale_location_id);
        bodyObj.put("extras", extras);
        op.body = gson.toJson(bodyObj);
        queue.add(op);
    }

    public void enqueueSubscriptionSubtypes() {
        // POST with no body or postParams.
        SubscriptionSubtypeOperation op = new SubscriptionSubtypeOperation();
        op.url = Keystore.getBunnyReleaseUrl() + "item.subscription_subtypes";
        op.requestType = BaseDownloadOperation.RequestType.POST;
        queue.add(op);
    }

    public void enqueueCategoryByPath(String sale_location_id, String path) {
        CategoriesDownloadOperation op = new CategoriesDownloadOperation(sale_location_id, path);
        op.url = Keystore.getBunnyReleaseUrl() + "category.find_by_path";
        op.requestType = BaseDownloadOperation.RequestType.POST;

        // Body is just {"path": path}.
        Map<String, Object> bodyObj = new HashMap<>();
        bodyObj.put("path", path);
        op.body = gson.toJson(bodyObj);
        queue.add(op);
    }

    public void enqueueBonus(int article_id, float price, String sale_location_id, int requestCount) {
        BonusDownloadOperation op = new BonusDownloadOperation(article_id, price, sale_location_id);
        op.url = Keystore.getBunnyReleaseUrl() + "crm.article.bonus";
        op.requestType = BaseDownloadOperation.RequestType.POST;
        op.requestCount = requestCount;

        // price is a float and Gson writes it as a JSON number. sale_location_id travels both in
        // the body and to the operation constructor.
        Map<String, Object> bodyObj = new HashMap<>();
        bodyObj.put("article", article_id);
        bodyObj.put("price", price);
        bodyObj.put("sale_location_id", sale_location_id);
        op.body = gson.toJson(bodyObj);
        queue.add(op);
    }

    public void enqueueItemCompare(String sale_location_id, int[] item_ids) {
        CompareItemsDownloadOperation op = new CompareItemsDownloadOperation(sale_location_id, item_ids);
        op.url = Keystore.getBunnyReleaseUrl() + "item.compare";
        op.requestType = BaseDownloadOperation.RequestType.POST;

        // Gson turns the int[] into a JSON array, e.g. {1,2} becomes "articles":[1,2]. This
        // endpoint uses the key sale_location_id, where the item.find_short bodies use
        // sale_location.
        HashMap<String, Object> postParams = new HashMap<>();
        postParams.put("articles", item_ids);
        postParams.put("sale_location_id", sale_location_id);
        op.body = gson.toJson(postParams);
        queue.add(op);
    }

    public void enqueueReviews(int article_id, int page, int per_page, CommentsDataModel.SortType sortType, int requestCount) {
        CommentsDownloadOperation op = new CommentsDownloadOperation(article_id, page, per_page);
        op.url = Keystore.getBunnyReleaseUrl() + "item.reviews.v2";
        op.requestType = BaseDownloadOperation.RequestType.POST;
        op.requestCount = requestCount;

        Map<String, Object> bodyObj = new HashMap<>();
        bodyObj.put("article", article_id);
        // The sort order is sent as sortType's toString() text, and page and per_page go both into
        // the body and to the operation.
        bodyObj.put("sort_type", sortType.toString());
        bodyObj.put("page", page);
        bodyObj.put("per_page", per_page);
        op.body = gson.toJson(bodyObj);
        queue.add(op);
    }

    public void enqueueReviewVote(String review_id, CommentsDataModel.VoteType vote) {
        VoteCommentDownloadOperation op = new VoteCommentDownloadOperation(review_id, vote);
        op.url = Keystore.getBunnyReleaseUrl() + "item.review.vote";
        op.requestType = BaseDownloadOperation.RequestType.POST;

        Map<String, Object> bodyObj = new HashMap<>();
        bodyObj.put("review_id", review_id);
        // The vote is sent as vote.toString(), with the device's local IP address from CoreUtils
        // added under "ip".
        bodyObj.put("vote", vote.toString());
        bodyObj.put("ip", CoreUtils.getLocalIpAddress());
        op.body = gson.toJson(bodyObj);
        queue.add(op);
    }

    public void enqueueOrderValidation(String validation_code, Date orderDate) {
        OrderStatusOperation op = new OrderStatusOperation(validation_code, orderDate);
        op.url = Keystore.getBunnyReleaseUrl() + "order.status.validated";
        op.requestType = BaseDownloadOperation.RequestType.POST;

        Map<String, Object> bodyObj = new HashMap<>();
        // The validation code is sent under the key order_id.
        bodyObj.put("order_id", validation_code);
        bodyObj.put("client_ip", "ip");
        bodyObj.put("validate_date", false);
        // The order date is reduced to year-month-day text via CoreUtils.formatDate, and the time
        // of day is dropped.
        bodyObj.put("order_date_iso8601", CoreUtils.formatDate(orderDate, "yyyy-MM-dd"));
        bodyObj.put("captcha_verified", true);
        op.body = gson.toJson(bodyObj);
        queue.add(op);
    }
}
