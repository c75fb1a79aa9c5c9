/*
 * Holds an item's promotion flags, active campaign names and promotion rules in an ORMLite table
 * keyed by id. The rules sit in a separate table joined through an eager foreign collection, while
 * the campaign names are serialized into one column. getActiveCampaignsList builds that name list
 * from a Gson array. update refreshes a held instance from another, and equals and hashCode cover
 * the same fields, leaving out the campaign names.
 */
package com.brimeto.core.data.item;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.JsonArray;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collection;

@DatabaseTable
public class ItemPromo {

    @DatabaseField(id = true)
    public String id;

    /**
     * Column only: no JSON name is given for this flag, for the next three fields or for
     * timestamp.
     */
    @DatabaseField
    public boolean hasActiveCampaign;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    @SerializedName("active_campaigns")
    @JsonProperty("active_campaigns")
    public ArrayList<String> activeCampaigns;


    @DatabaseField
    public boolean isNew;

    @DatabaseField
    public boolean isHit;

    @DatabaseField
    public boolean isFlyerHero;

    /**
     * Eager, so ORMLite loads the related PromoRule rows whenever this row is read; update
     * replaces the whole collection reference.
     */
    @ForeignCollectionField(eager = true)
    @SerializedName("promo_rules_all")
    @JsonProperty("promo_rules_all")
    public Collection<PromoRule> promoRules;


    @DatabaseField
    public String timestamp;

    public ItemPromo() {
    }

    /**
     * Copies every field except id; collections are shared, not copied.
     */
    public void update(final ItemPromo promo) {
        hasActiveCampaign = promo.hasActiveCampaign;
        isNew = promo.isNew;
        isHit = promo.isHit;
        isFlyerHero = promo.isFlyerHero;
        promoRules = promo.promoRules;
        timestamp = promo.timestamp;
        activeCampaigns = promo.activeCampaigns;
    }

    @Override
    public String toString() {
        return "{" +
                "id: " + id +
                ", active_campaigns: " + activeCampaigns +
                ", hasActiveCampaign: " + hasActiveCampaign +
                ", isNew: " + isNew +
                ", isHit: " + isHit +
                ", isFlyerHero: " + isFlyerHero +
                ", promoRules: " + promoRules +
                ", timestamp: " + timestamp +
                '}';
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final ItemPromo promo = (ItemPromo) o;

        if (hasActiveCampaign != promo.hasActiveCampaign) return false;
        if (isFlyerHero != promo.isFlyerHero) return false;
        if (isHit != promo.isHit) return false;
        if (isNew != promo.isNew) return false;
        // activeCampaigns is not compared, so promos that differ only in campaign names are equal.
        if (id != null ? !id.equals(promo.id) : promo.id != null) return false;
        if (promoRules != null ? !promoRules.equals(promo.promoRules) : promo.promoRules != null) {
            return false;
        }
        return !(timestamp != null ? !timestamp.equals(promo.timestamp) : promo.timestamp != null);

    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, starting with id and multiplying by 31 at
        // each step.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (hasActiveCampaign ? 1 : 0);
        result = 31 * result + (isNew ? 1 : 0);
        result = 31 * result + (isHit ? 1 : 0);
        result = 31 * result + (isFlyerHero ? 1 : 0);
        result = 31 * result + (promoRules != null ? promoRules.hashCode() : 0);
        result = 31 * result + (timestamp != null ? timestamp.hashCode() : 0);
        return result;
    }

    /**
     * Returns null, not an empty list, for null input, an empty array or any thrown exception.
     * Each element must be readable as a string, so an object element also ends in null.
     */
    public static ArrayList<String> getActiveCampaignsList(final JsonArray activeCampaigns) {

        ArrayList<String> resultList = null;
        try {
            if (activeCampaigns != null && !activeCampaigns.isJsonNull()) {

                for (int i = 0; i < activeCampaigns.size(); i++) {

                    final String value = activeCampaigns.get(i).getAsString();


                    // Created on the first element, which is why an empty array leaves the result
                    // null.
                    if (resultList == null) {
                        resultList = new ArrayList<String>();
                    }
                    resultList.add(value);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return resultList;
    }

}
