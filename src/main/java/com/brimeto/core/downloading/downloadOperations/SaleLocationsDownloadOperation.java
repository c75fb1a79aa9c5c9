/*
 * Downloads sale locations in one of two shapes fixed at construction, stores them through
 * DatabaseProvider and posts notification 13. In group mode the body is an array of groups. Closed
 * groups are dropped, open ones take coordinates from a nested location object, and a group
 * timestamp is saved. Otherwise the body is an array of shops, each tagged with its group id. A
 * parse exception or an empty shop list ends in onFailure with code 4, which posts 13 with an
 * ErrorDescriptor and the server's parsed errors.
 */
package com.brimeto.core.downloading.downloadOperations;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.brimeto.core.NotificationCenter;
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.data.salelocation.SaleLocation;
import com.brimeto.core.data.salelocation.SaleLocationGroup;
import com.brimeto.core.data.support.SaleLocationInfo;
import com.brimeto.core.database.DatabaseProvider;
import com.brimeto.core.downloading.downloadOperations.base.ErrorParsingOperation;
import com.brimeto.core.notificationObjects.SaleLocationsNotificationData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

public class SaleLocationsDownloadOperation extends ErrorParsingOperation
{
    private static final String logTag = SaleLocationsDownloadOperation.class.getSimpleName();

    /**
     * Set once at construction; selects which response shape onSuccess expects.
     */
    private boolean groupMode = false;

    public SaleLocationsDownloadOperation(boolean groupMode)
    {
        super();
        this.groupMode = groupMode;
    }


    @Override
    protected void onFailure()
    {
        super.onFailure();

        try
        {
            // The error body must be a JSON object; its parsed list replaces the errors field and
            // travels in the notification.
            errors = parseErrors(responseJson.getAsJsonObject());
        }
        catch (Exception ex)
        {
            // keep the previous errors when the response holds no error object
        }

        SaleLocationsNotificationData data = new SaleLocationsNotificationData();
        data.errorDescriptor = new ErrorDescriptor(errorCode);
        data.errors = errors;

        HashMap userInfo = new HashMap<>();
        userInfo.put(NotificationCenter.Keys.NOTIFICATION_DATA, data);

        NotificationCenter.getInstance().postNotification(13, userInfo);
    }

    @Override
    protected void onSuccess()
    {
        super.onSuccess();

        // Every read below throws on an unexpected shape, such as a non-array body, a missing key
        // or a wrong type. The single catch at the end reports each one as code 4.
        try
        {
            SaleLocationInfo saleLocationInfo;

            Gson gson = new Gson();

            if (groupMode)
            {
                JsonArray groupJsons = responseJson.getAsJsonArray();

                ArrayList<SaleLocationGroup> groups = new ArrayList<SaleLocationGroup>();

                for (JsonElement groupJson : groupJsons)
                {
                    SaleLocationGroup group = gson.fromJson(groupJson, SaleLocationGroup.class);

                    // Closed groups are dropped. If all are closed, an empty list is stored and
                    // posted as success, unlike shop mode, where an empty result fails.
                    if (!group.isClosed)
                    {
                        // A group with no "location" key throws here. The catch at the end
                        // then reports the whole response as code 4.
                        JsonElement locationJson = groupJson.getAsJsonObject().get("location");

                        // A JSON null location keeps the group without copying coordinates. A
                        // location object must hold all three numeric keys, or get returns null
                        // and the chained call throws.
                        if (locationJson.isJsonNull() == false)
                        {
                            JsonObject returnedLocation = locationJson.getAsJsonObject();
                            group.latitude = returnedLocation.get("latitude").getAsFloat();
                            group.longitude = returnedLocation.get("longitude").getAsFloat();
                            group.zoom = returnedLocation.get("yandex_zoom").getAsFloat();
                        }
                        groups.add(group);
                    }
                }

                saleLocationInfo = new SaleLocationInfo();
                saleLocationInfo.groups = groups;

                DatabaseProvider.getProvider().setSaleLocationInfo(saleLocationInfo);
                // The same moment is stored twice: as text in UTC, and as epoch milliseconds.
                SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                // The Z in the pattern is a literal, so the formatter must run in UTC; in the
                // device's zone, local clock time would be written with a Z suffix.
                timestampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                DatabaseProvider.getProvider().setTimestamp("SALE_LOCATION_GROUP_INFO", timestampFormat.format(System.currentTimeMillis()), System.currentTimeMillis());
            }
            else
            {
                JsonArray shopJsons = responseJson.getAsJsonArray();

                ArrayList<SaleLocation> shops = new ArrayList<SaleLocation>();

                for (JsonElement shopJson : shopJsons)
                {
                    SaleLocation shop = gson.fromJson(shopJson, SaleLocation.class);

                    // Each shop must carry a group object holding sale_location_group_id;
                    // otherwise the call chain throws and the whole response fails.
                    JsonObject location = shopJson.getAsJsonObject().get("group").getAsJsonObject();
                    shop.saleLocationGroupId = location.get("sale_location_group_id").getAsString();

                    shops.add(shop);
                }

                // An array that parsed but held no shops counts as failure. onFailure then cannot
                // read errors from an array and keeps the previous list.
                if (shops.isEmpty())
                {
                    errorCode = 4;
                    onFailure();
                    // Returning keeps the success notification from following the failure one.
                    return;
                }

                saleLocationInfo = new SaleLocationInfo();
                saleLocationInfo.shops = shops;

                // Only the first shop's group id picks which timestamp is refreshed.
                String saleLocationGroupId = shops.get(0).saleLocationGroupId;

                DatabaseProvider.getProvider().setSaleLocationInfo(saleLocationInfo);
                if (saleLocationGroupId != null)
                {
                    DatabaseProvider.getProvider().updateTimestampForSaleLocationInfo(saleLocationGroupId);
                }
            }

            SaleLocationsNotificationData data = new SaleLocationsNotificationData();
            data.saleLocationInfo = saleLocationInfo;

            HashMap userInfo = new HashMap<>();
            userInfo.put(NotificationCenter.Keys.NOTIFICATION_DATA, data);

            NotificationCenter.getInstance().postNotification(13, userInfo);
        }
        catch(Exception ex)
        {
            errorCode = 4;
            onFailure();
        }
    }
}
