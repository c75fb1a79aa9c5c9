/*
 * Downloads a zipped JSON item listing for one category at one sale location, writes it to a file
 * and streams it with Jackson in two passes. onOffline drives the work: execute POSTs the request
 * and unzips the reply to disk. The first pass reads is_log, timestamp, filter groups and article
 * order while skipping the result object. The second pass then hands result to parseResult with
 * the flag and timestamp already known, and parseResult either stores item cards in chunks through
 * parseItemCards or stores one ItemCardLog. Progress and results reach listeners as notification
 * 7, and the three lazily built readers are static, so all instances share them.
 */
package com.brimeto.core.downloading.downloadOperations;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.brimeto.core.AppPaths;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.NotificationCenter;
import com.brimeto.core.data.catalog.Category;
import com.brimeto.core.data.filter.FilterGroup;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.data.support.ItemCardList;
import com.brimeto.core.data.support.ItemCardLog;
import com.brimeto.core.database.DatabaseProvider;
import com.brimeto.core.notificationObjects.ItemListNotificationData;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipInputStream;

public class ItemListDownloadOperation extends BaseDownloadOperation {

    private static final String TAG = ItemListDownloadOperation.class.getSimpleName();
    /**
     * These three readers are built on first use by fetchPriceAtStore, fetchMVideo and
     * mapStatusCode and are then reused for the life of the class.
     */
    private static ObjectReader itemCardReader;
    private static ObjectReader itemCardLogReader;
    private static ObjectReader filterGroupReader;
    private Category category;
    private String saleLocationId;

    @Override
    protected void onFailure() {
        // Posts notification 7 with an ErrorDescriptor for the current errorCode plus the category
        // and sale location, so listeners can tell which list failed.
        super.onFailure();
        CoreUtils.logDebug(TAG, "ItemListDownloadOperation  Error!!!");
        HashMap<Object, Object> dict = new HashMap<Object, Object>();
        ItemListNotificationData notificationData = new ItemListNotificationData();
        notificationData.errorDescriptor = new com.brimeto.core.error.ErrorDescriptor(this.errorCode);
        notificationData.category = this.category;
        notificationData.saleLocationId = this.saleLocationId;
        dict.put(NotificationCenter.Keys.NOTIFICATION_DATA,
                notificationData);
        NotificationCenter.getInstance().postNotification(
                7, dict);
    }

    @Override
    protected void onSuccess() {
        super.onSuccess();
        try {
            CoreUtils.logDebug(TAG, "ItemListDownloadOperation  Success!!!");
            ItemListNotificationData notificationData = new ItemListNotificationData();
            HashMap<Object, Object> dict = new HashMap<>();
            // The data posted under notification 7 here is the string "cached", not an
            // ItemListNotificationData, so listeners of 7 can receive either a string or a
            // notification object.
            dict.put(NotificationCenter.Keys.NOTIFICATION_DATA,
                    "cached");
            NotificationCenter.getInstance().postNotification(
                    7, dict);

        } catch (Exception e) {
            e.printStackTrace();
            this.errorCode = 4;
            onFailure();
        }
    }
    @Override
    protected void onOffline() {
        // Any exception from the download or from either pass is printed and recorded as error
        // code 4. No notification is posted from here.
        try {
            // execute returns the path of the unzipped file, which is opened once for each pass
            // below.
            String filename = execute();
            long startTime = System.currentTimeMillis();
            JsonFactory jFactory = new JsonFactory();
            JsonParser jsonParser = jFactory.createParser(new File(filename));

            String timestamp = null;

            Date date = new Date();
            // Set from the is_log field. It must be known before result is parsed, because
            // parseResult uses it to choose between item cards and a single ItemCardLog.
            boolean isMVideo = false;
            // Only FIELD_NAME tokens are matched, and each handled case moves the parser past its
            // value, so filter groups and article order are stored as soon as they are met, in
            // file order.
            while (jsonParser.nextToken() != null) {
                if (jsonParser.getCurrentToken() == JsonToken.FIELD_NAME) {
                    switch (jsonParser.getCurrentName()) {
                        case "is_log":
                            jsonParser.nextToken();
                            isMVideo = jsonParser.getBooleanValue();
                            break;
                        case "timestamp":
                            jsonParser.nextToken();
                            timestamp = jsonParser.getValueAsString();
                            break;
                        case "filter_groups":
                            parseFilterGroups(jsonParser);
                            break;
                        case "articles_order":
                            CoreUtils.logDebug(TAG, "parseOrderArray");
                            parseArticleOrder(jsonParser);
                            break;
                        // Jackson names a closing token after the field that opened it, so the
                        // loop below runs until the END_OBJECT whose name is result.
                        case "result":
                            // skip the result object in the first pass
                            while (jsonParser.nextToken() != null && (jsonParser.getCurrentToken() != JsonToken.END_OBJECT ||
                                    jsonParser.getCurrentName() == null ||
                                            !jsonParser.getCurrentName().equals("result"))) {
                            }
                            break;
                    }
                }
            }
            Date date2 = new Date();
            CoreUtils.logDebug(TAG, "jsonParser " + (date2.getTime() - date.getTime()));
            // With a fresh parser, is_log and timestamp are now known wherever they appeared in
            // the file. Only the first result field met in token order is parsed, and the loop
            // then stops.
            jsonParser = jFactory.createParser(new File(filename));
            while (jsonParser.nextToken() != null) {
                if (jsonParser.getCurrentToken() == JsonToken.FIELD_NAME && jsonParser.getCurrentName().equals("result")) {
                    parseResult(jsonParser, isMVideo, timestamp);
                    break;
                }
            }
            jsonParser.close();

            // The file is deleted only after both passes finish; an exception before this point
            // leaves it on disk.
            new File(filename).delete();

            long finishTime = System.currentTimeMillis();
            CoreUtils.logDebug(TAG, "total items parse time = " + (finishTime - startTime) + " ms");
        } catch (Exception e) {
            e.printStackTrace();
            this.errorCode = 4;

        }
    }

    /**
     * Reads filter group objects until the END_ARRAY named filter_groups and keeps the first group
     * for each id, so ids A, B, A give [A, B]. Each kept group has adaptFilterSelectors applied
     * before the list is saved for this category and posted as notification 7. An empty array
     * saves and posts nothing.
     */
    private void parseFilterGroups(JsonParser jsonParser) throws IOException {
        Date date = new Date();
        ArrayList<FilterGroup> groups = new ArrayList<>();
        while (jsonParser.nextToken() != null) {
            if (jsonParser.getCurrentToken() == JsonToken.END_ARRAY) {
                String endArrayName = jsonParser.getCurrentName();
                if (endArrayName != null && endArrayName.equals("filter_groups")) {
                    break;
                }
            } else if (jsonParser.getCurrentToken() == JsonToken.START_OBJECT) {
                // readValue consumes the whole group object, so arrays nested inside a group never
                // reach the END_ARRAY check above.
                FilterGroup filterGroup = mapStatusCode().readValue(jsonParser);
                boolean notStored = true;
                for (FilterGroup group : groups) {
                    if (group.id.equals(filterGroup.id)) {
                        notStored = false;
                        break;
                    }
                }
                if (filterGroup != null && notStored) {
                    filterGroup.adaptFilterSelectors();
                    groups.add(filterGroup);
                }
            }
        }
        if (!groups.isEmpty()) {
            DatabaseProvider.getProvider().setFiltersForCategory(this.saleLocationId,this.category.id, groups);
            HashMap<Object, Object> dict = new HashMap<>();
            ItemListNotificationData notificationData = new ItemListNotificationData();
            notificationData.category = this.category;
            notificationData.saleLocationId = this.saleLocationId;
            notificationData.filters = groups;
            dict.put(NotificationCenter.Keys.NOTIFICATION_DATA,
                    notificationData);
            NotificationCenter.getInstance().postNotification(
                    7, dict);
        }

        Date date1 = new Date();
        CoreUtils.logDebug(TAG, "parseFilters period " + (date1.getTime() - date.getTime()));
    }


    /**
     * POSTs the form data, unzips the response into a file named by category id and sale location,
     * and returns that file's path. A non-200 response reads the error stream, which is still
     * unzipped the same way, and marks the operation failed (code 4).
     */
    private String execute() throws IOException {
        long startTime = System.currentTimeMillis();

        URL url = new URL(this.url);
        HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();

        // Both the connect wait and the read wait are capped at 60000 ms.
        httpConn.setConnectTimeout(60000);
        httpConn.setReadTimeout(60000);
        httpConn.setRequestMethod("POST");
        httpConn.setDoOutput(true);
        httpConn.addRequestProperty("content-Type", "application/x-www-form-urlencoded");

        OutputStream outputStream = httpConn.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8")
        );
        // postParams takes precedence over body when both are set; when neither is set, an empty
        // request body is sent.
        if (postParams != null) {
            writer.write(buildQueryString(postParams));
        } else if (this.body != null) {
            writer.write(this.body);
        }
        writer.flush();
        writer.close();
        outputStream.close();
        httpConn.connect();
        // The path depends only on the category id and the sale location, so a later download for
        // the same pair truncates and overwrites this file.
        String filename = AppPaths.getTextFilePath(this.category.id, this.saleLocationId);
        OutputStream out = new FileOutputStream(filename);
        InputStream input;
        if (httpConn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            input = httpConn.getErrorStream();
            this.errorCode = 4;
        } else
            input = httpConn.getInputStream();
        byte[] buffer = new byte[4096];
        // all zip entries are written into one file
        ZipInputStream zipInputStream = new ZipInputStream(input);
        int count;
        // getNextEntry moves to each entry in turn and read returns -1 at the end of the current
        // entry, so the inner loop copies exactly one entry per turn.
        while (zipInputStream.getNextEntry() != null) {
            while ((count = zipInputStream.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            zipInputStream.closeEntry();
        }
        out.close();
        input.close();
        zipInputStream.close();
        long finishTime = System.currentTimeMillis();
        CoreUtils.logDebug(TAG, "download and write file time = " + (finishTime - startTime) + " ms");
        return filename;
    }

    /**
     * Joins URL-encoded key=value pairs with & in the HashMap's iteration order, so {q: "a b"}
     * gives q=a+b because URLEncoder encodes a space as +. An empty map gives an empty string.
     */
    private String buildQueryString(HashMap<String, String> params)
            throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first) {
                first = false;
            } else {
                result.append("&");
            }

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return result.toString();
    }

    /**
     * Entered with the parser on the result field name. Without the is_log flag it walks result up
     * to its closing END_OBJECT and passes every items field to parseItemCards. With the flag it
     * reads the whole result object as one ItemCardLog and stores it with the timestamp, and this
     * path posts no notification.
     */
    private void parseResult(JsonParser jsonParser, boolean isMVideo, String timestamp) throws IOException {
        if (!isMVideo) {
            while (jsonParser.nextToken() != null) {
                if (jsonParser.getCurrentToken() == JsonToken.END_OBJECT) {
                    String endObjectName = jsonParser.getCurrentName();
                    if (endObjectName != null && endObjectName.equals("result")) {
                        break;
                    }
                } else if (jsonParser.getCurrentToken() == JsonToken.FIELD_NAME) {
                    String fieldName = jsonParser.getCurrentName();
                    if (fieldName != null && fieldName.equals("items")) {
                        parseItemCards(jsonParser, timestamp);
                    }
                }
            }
        } else {
            while (jsonParser.nextToken() != null) {
                if (jsonParser.getCurrentToken() == JsonToken.END_OBJECT) {
                    String endObjectName = jsonParser.getCurrentName();
                    if (endObjectName != null && endObjectName.equals("result")) {
                        break;
                    }
                } else if (jsonParser.getCurrentToken() == JsonToken.START_OBJECT) {
                    // The token after the result field name is the START_OBJECT that Jackson also
                    // names result, so this check matches on the first token of the loop.
                    String startObjectName = jsonParser.getCurrentName();
                    if (startObjectName.equals("result")) {
                        // readValue leaves the parser on the END_OBJECT of the object it read,
                        // which is why the loop breaks here instead of scanning on.
                        ItemCardLog itemCardLog = fetchMVideo().readValue(jsonParser);
                        DatabaseProvider.getProvider().updateItemCardsForCategory(this.saleLocationId, this.category.id,
                                itemCardLog, timestamp);
                        break;
                    }
                }
            }
        }

    }

    /**
     * Reads item card objects up to the first END_ARRAY, stores them in chunks and posts
     * notification 7 at most twice. For 50 valid cards, the chunk at 24 is stored and posted with
     * itemsCount 24, the chunk at 48 is only stored, and the END_ARRAY stores the last 2 and posts
     * isThatAll with itemsCount 50 and no card list. For 10 cards, only the final post is made,
     * and it carries all 10 cards.
     */
    private void parseItemCards(JsonParser jsonParser, String timestamp) throws IOException {
        ItemCardList itemCardList = new ItemCardList();
        // Every chunk write reuses this same list object, so each write carries the listing
        // timestamp.
        itemCardList.timestamp = timestamp;
        itemCardList.items = new ArrayList<>(100);
        CoreUtils.logDebug(TAG, "jsonParser is " + jsonParser.toString());
        int itemsCounter = 0;
        int chunkCount = 0;
        // Stays true until the first chunk is posted and decides whether a post attaches cards, so
        // listeners receive cards once: either the first 24 or, for a shorter list, all of them.
        boolean counter = true;
        // Unlike the chunk list, this list is never cleared, so it collects the article of every
        // kept card in file order.
        ArrayList<Integer> articleOrdering = new ArrayList<>();
        while (jsonParser.nextToken() != null) {
            if (jsonParser.getCurrentToken() == JsonToken.END_ARRAY) {
                DatabaseProvider.getProvider().setItemCardsForCategory(this.saleLocationId, this.category.id,
                        itemCardList);
                ItemListNotificationData notificationData = new ItemListNotificationData();
                HashMap<Object, Object> dict = new HashMap<>();
                notificationData.category = this.category;
                notificationData.saleLocationId = this.saleLocationId;
                notificationData.isThatAll = true;
                notificationData.itemsCount = itemsCounter;
                if (counter) {
                    notificationData.arrayList = itemCardList.items;
                }
                dict.put(NotificationCenter.Keys.NOTIFICATION_DATA,
                        notificationData);
                NotificationCenter.getInstance().postNotification(
                        7, dict);
                break;
            } else if (jsonParser.getCurrentToken() == JsonToken.START_OBJECT) {
                // This reader skips unknown JSON fields and reads unknown enum values as null, as
                // set up in fetchPriceAtStore.
                ItemCard itemCard = fetchPriceAtStore().readValue(jsonParser);
                itemCard.updateRangeFilter();
                // A card missing info, price, promo or rating is dropped and is not counted in
                // itemsCount.
                if (itemCard != null && itemCard.info != null &&
                        itemCard.price != null && itemCard.promo != null && itemCard.rating != null) {
                    itemCardList.items.add(itemCard);
                    articleOrdering.add(itemCard.article);
                    chunkCount++;
                    itemsCounter++;
                    // items are stored in chunks of 24, only the first chunk is posted
                    if (chunkCount == 24) {
                        DatabaseProvider.getProvider().setItemCardsForCategory(this.saleLocationId, this.category.id,
                                itemCardList);
                        if (counter) {
                            ItemListNotificationData notificationData = new ItemListNotificationData();
                            HashMap<Object, Object> dict = new HashMap<>();
                            notificationData.category = this.category;
                            notificationData.saleLocationId = this.saleLocationId;
                            notificationData.itemsCount = itemsCounter;
                            // A copy is posted because the chunk list is cleared right after this
                            // block.
                            notificationData.arrayList = new ArrayList<>(itemCardList.items);
                            dict.put(NotificationCenter.Keys.NOTIFICATION_DATA,
                                    notificationData);
                            NotificationCenter.getInstance().postNotification(
                                    7, dict);
                            counter = false;
                        }
                        // Clearing starts the next chunk empty while keeping the same list object
                        // and its timestamp.
                        itemCardList.items.clear();
                        chunkCount = 0;
                    }
                }
            }
        }
        CoreUtils.logDebug(TAG, "itemCardList is size " + itemCardList.items.size());
        // After the loop the list holds only the cards since the last full chunk. For "@flyercat"
        // categories, the ordering written here covers every kept card, in file order.
        if (!itemCardList.items.isEmpty()) {
            long startTime = System.currentTimeMillis();
            if (this.category.id.contains("@flyercat")) {
                DatabaseProvider.getProvider().setItemCardOrdering(this.saleLocationId, this.category.id, articleOrdering);
            }
            long finishTime = System.currentTimeMillis();
            chunkCount += itemCardList.items.size();
            CoreUtils.logDebug(TAG, "setItemCardsForCategory time = " + (finishTime - startTime) + " ms");
        }
        CoreUtils.logDebug(TAG, "setItemCardsForCategory total items parse count = " + chunkCount + "\n");
    }


    /**
     * Collects integer article numbers up to the first END_ARRAY, passing over the START_ARRAY and
     * any non-integer token, so [3, 1, 2] is stored as 3, 1, 2. The ordering is saved for this
     * category even when the array is empty.
     */
    private void parseArticleOrder(JsonParser jsonParser) throws IOException {
        ArrayList<Integer> articleOrdering = new ArrayList<>();
        while (jsonParser.nextToken() != null) {
            if (jsonParser.getCurrentToken() == JsonToken.END_ARRAY) {
                break;
            } else if (jsonParser.getCurrentToken() == JsonToken.VALUE_NUMBER_INT) {
                articleOrdering.add(jsonParser.getIntValue());
            }
        }
        CoreUtils.logDebug(TAG, "started writing in database");
        long startTime = System.currentTimeMillis();
        DatabaseProvider.getProvider().setItemCardOrdering(this.saleLocationId, this.category.id, articleOrdering);
        long finishTime = System.currentTimeMillis();
        CoreUtils.logDebug(TAG, "setItemCardOrdering time = " + (finishTime - startTime) + " ms");
    }

    /**
     * The ItemCard reader matches enums by toString, turns unknown enum strings into null and
     * skips unknown JSON fields.
     */
    private ObjectReader fetchPriceAtStore() {
        if (itemCardReader == null) {
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.enable(DeserializationFeature.READ_ENUMS_USING_TO_STRING);
            objectMapper.enable(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL);
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            itemCardReader = objectMapper.reader(ItemCard.class);
        }
        return itemCardReader;
    }

    /**
     * The ItemCardLog reader skips unknown fields and matches enums by toString. Because
     * READ_UNKNOWN_ENUM_VALUES_AS_NULL is not enabled, an unknown enum value fails the read.
     */
    private ObjectReader fetchMVideo() {
        if (itemCardLogReader == null) {
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
            objectMapper.enable(DeserializationFeature.READ_ENUMS_USING_TO_STRING);
            itemCardLogReader = objectMapper.reader(ItemCardLog.class);
        }
        return itemCardLogReader;
    }

    /**
     * The FilterGroup reader uses the same settings as the ItemCardLog reader.
     */
    private ObjectReader mapStatusCode() {
        if (filterGroupReader == null) {
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
            objectMapper.enable(DeserializationFeature.READ_ENUMS_USING_TO_STRING);
            filterGroupReader = objectMapper.reader(FilterGroup.class);
        }
        return filterGroupReader;
    }


    public ItemListDownloadOperation(Category category, String saleLocationId) {
        super();
        this.category = category;
        this.saleLocationId = saleLocationId;
    }
}
