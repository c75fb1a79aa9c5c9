/*
 * Holds one promotional rule attached to an ItemPromo, in a form that Gson, Jackson and ORMLite
 * can all map. The nested enums carry their wire strings twice: @SerializedName tells Gson which
 * JSON text maps to each constant, and toString returns the same text. Rules persist in their own
 * table with a generated key, a foreign reference to the owning promo, and enum columns stored as
 * strings. equals and hashCode look at the owning promo only through its id, so two rules can
 * match without loading the full promo.
 */
package com.brimeto.core.data.item;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class PromoRule {

    /**
     * Kind of rule; only the literal JSON text unknown_type maps to UNKNONW, other unlisted
     * strings are not redirected to it here.
     */
    public enum PromoRuleType {
        @SerializedName("show_badge")
        SHOW_BADGE("show_badge"),
        @SerializedName("initial_fee")
        INITIAL_FEE("initial_fee"),
        @SerializedName("crediting_period")
        CREDITING_PERIOD("crediting_period"),
        @SerializedName("add_gift_card")
        ADD_GIFT_CARD("add_gift_card"),
        @SerializedName("destination")
        DESTINATION("destination"),
        @SerializedName("sorting")
        SORTING("sorting"),
        @SerializedName("add_bonus_card")
        ADD_BONUS_CARD("add_bonus_card"),
        @SerializedName("monthly_payment")
        MONTHLY_PAYMENT("monthly_payment"),
        @SerializedName("unknown_type")
        UNKNONW("unknown_type");

        private final String text;

        PromoRuleType(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }

    }

    /**
     * Corner of the item image where a badge is drawn, named by the JSON strings below.
     */
    public enum BadgePosition {
        @SerializedName("item_image_right_bottom")
        ITEM_IMAGE_RIGHT_BOTTOM("item_image_right_bottom"),
        @SerializedName("item_image_right_top")
        ITEM_IMAGE_RIGHT_TOP("item_image_right_top"),
        @SerializedName("item_image_left_top")
        ITEM_IMAGE_LEFT_TOP("item_image_left_top"),
        @SerializedName("item_image_left_bottom")
        ITEM_IMAGE_LEFT_BOTTOM("item_image_left_bottom");

        private final String text;

        BadgePosition(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Screen a badge applies to: the item list or the item page.
     */
    public enum BadgeDestination {
        @SerializedName("item_list")
        ITEM_LIST("item_list"),
        @SerializedName("item_page")
        ITEM_PAGE("item_page");

        private final String text;

        BadgeDestination(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Key assigned by the database on insert; it stays 0 until the rule is stored, and it takes
     * part in equals and hashCode.
     */
    @DatabaseField(generatedId = true)
    public int _id;

    /**
     * Stored with ORMLite's enum-string type, which writes the constant name such as SHOW_BADGE
     * rather than the wire text.
     */
    @JsonProperty("type")
    @SerializedName("type")
    @DatabaseField(dataType = DataType.ENUM_STRING)
    public PromoRuleType type;

    @JsonProperty("position")
    @SerializedName("position")
    @DatabaseField(dataType = DataType.ENUM_STRING)
    public BadgePosition position;

    @JsonProperty("destination")
    @SerializedName("destination")
    @DatabaseField(dataType = DataType.ENUM_STRING)
    public BadgeDestination destination;

    @DatabaseField
    public String src;

    @DatabaseField
    private int value;

    /**
     * Only the owning promo's id column is stored here; toString, equals and hashCode read nothing
     * of the promo but promo.id.
     */
    @DatabaseField(foreign = true)
    public ItemPromo promo;

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("{");
        sb.append("_id: ").append(_id);
        sb.append(", type: ").append(type);
        sb.append(", position: ").append(position);
        sb.append(", destination: ").append(destination);
        sb.append(", src: ").append(src);
        sb.append(", value: ").append(value);
        sb.append(", promo.id: ").append(promo == null ? "null" : promo.id);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Compares every persisted field; the owning promo is compared by id alone.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PromoRule promoRule = (PromoRule) o;

        if (_id != promoRule._id) return false;
        if (value != promoRule.value) return false;
        if (destination != promoRule.destination) return false;
        if (position != promoRule.position) return false;
        // Any exception while comparing promo ids, for example when this rule has a promo and the
        // other does not, makes the result false instead of propagating.
        try {
            if (promo != null ? !promo.id.equals(promoRule.promo.id) : promoRule.promo != null && promoRule.promo.id != null)
                return false;
        } catch (Exception e) {
            return false;
        }
        if (src != null ? !src.equals(promoRule.src) : promoRule.src != null) return false;
        if (type != promoRule.type) return false;

        return true;
    }

    /**
     * Mixes fields with the usual multiply-by-31 scheme, using 0 for null references and the
     * promo's id in place of the promo.
     */
    @Override
    public int hashCode() {
        int result = _id;
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (position != null ? position.hashCode() : 0);
        result = 31 * result + (destination != null ? destination.hashCode() : 0);
        result = 31 * result + (src != null ? src.hashCode() : 0);
        result = 31 * result + value;
        result = 31 * result + (promo != null ? promo.id.hashCode() : 0);
        return result;
    }
}
