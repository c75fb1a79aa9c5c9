/*
 * Describes one promotional banner both as a Gson-mapped JSON record and as an ORMLite table row.
 * The JSON banner id is not the table key. Callers fill bannerId and saleLocationId, then call
 * generateId to build the composite primary key, so the same banner can be kept once per sale
 * location. Placement comes from destination and rank, the click behaviour from actionType with
 * its url, category or item fields, and the campaign window from the two dates.
 */
package com.brimeto.core.data.promo;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.brimeto.core.sync.Required;

import java.util.Date;

@DatabaseTable
public class BannerInfo {

    /**
     * Banner number from the JSON; on its own it is not unique in the table, see id.
     */
    @DatabaseField
    @Required
    @SerializedName("id")
    public int bannerId;

    /**
     * Primary key built by generateId. It is transient, so Gson leaves it out of JSON, but ORMLite
     * still stores it, so it must be set before the row is written.
     */
    @DatabaseField(id = true)
    public transient String id;

    @DatabaseField
    @Required
    @SerializedName("sorting_value")
    public int rank;

    /**
     * Stored as text rather than an ordinal, so reordering the enum constants does not change the
     * meaning of saved rows.
     */
    @DatabaseField(dataType = DataType.ENUM_STRING)
    @Required
    @SerializedName("destination")
    public Destination destination;

    // neither stored in the database nor serialized
    public int position;

    @DatabaseField
    @Required
    @SerializedName("width")
    public int width;

    @DatabaseField
    @Required
    @SerializedName("height")
    public int height;

    @DatabaseField
    @SerializedName("action_url")
    public String actionUrl;

    @DatabaseField
    @SerializedName("action_category")
    public String actionCategory;

    @DatabaseField
    @SerializedName("action_item")
    public String actionItem;

    @DatabaseField(dataType = DataType.ENUM_STRING)
    @Required
    @SerializedName("action_type")
    public ActionType actionType;

    @DatabaseField
    @Required
    @SerializedName("file")
    public String file;

    @DatabaseField
    @Required
    @SerializedName("campaign_title")
    public String campaignTitle;

    @DatabaseField
    @Required
    @SerializedName("campaign_code")
    public String campaignCode;

    @DatabaseField
    @SerializedName("short_description")
    public String shortDescription;

    /**
     * DATE_LONG keeps the date as a millisecond count in a numeric column.
     */
    @DatabaseField(dataType = DataType.DATE_LONG)
    @Required
    @SerializedName("campaign_date_start")
    public Date campaignStartTime;

    @DatabaseField(dataType = DataType.DATE_LONG)
    @Required
    @SerializedName("campaign_date_finish")
    public Date campaignFinishTime;

    @DatabaseField
    @Required
    @SerializedName("campaign_timer_disabled")
    public boolean campaignTimerDisabled;

    /**
     * Has no JSON name of its own; set it before generateId so it becomes part of the key.
     */
    @DatabaseField
    public String saleLocationId;

    /**
     * Joins the two parts with a dash, e.g. banner 42 in location "7" gives "42-7"; a null
     * location gives "42-null".
     */
    public static String getId(int bannerId, String saleLocationId) {
        return bannerId + "-" + saleLocationId;
    }

    public void generateId() {
        this.id = getId(this.bannerId, this.saleLocationId);
    }

    @Override
    public String toString() {
        return "{"
                + "id: " + id
                + ", bannerId: " + bannerId
                + ", saleLocationId: " + saleLocationId
                + ", campaignTitle: " + campaignTitle
                + ", campaignCode: " + campaignCode
                + ", startDate: " + campaignStartTime
                + ", finishDate: " + campaignFinishTime
                + ", file: " + file
                + ", rank: " + rank
                + ", destination: " + destination
                + ", width: " + width
                + ", height: " + height
                + "}";
    }

    public enum Destination {
        @SerializedName("CAROUSEL") CAROUSEL("CAROUSEL"),
        @SerializedName("COLUMN_OF_BANNERS") COLUMN_OF_BANNERS("COLUMN_OF_BANNERS"),
        @SerializedName("FIRST_LAUNCH") FIRST_LAUNCH("FIRST_LAUNCH");

        private final String s;

        Destination(String val) {
            s = val;
        }

        @Override
        public String toString() {
            return s;
        }
    }

    /**
     * The JSON values are lowercase, so toString returns the wire value (URL prints "url") while
     * the constant name stays uppercase.
     */
    public enum ActionType {
        @SerializedName("rule") RULE("rule"),
        @SerializedName("url") URL("url"),
        @SerializedName("item") ITEM("item"),
        @SerializedName("page_with_items") PAGE_WITH_ITEMS("page_with_items");

        private final String s;

        ActionType(String val) {
            s = val;
        }

        @Override
        public String toString() {
            return s;
        }
    }
}
