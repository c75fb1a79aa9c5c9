/*
 * Caches, per article and sale location, the related item lists (service, color, similar,
 * accessory) received as JSON. Only the key fields, download time and timestamp are table columns;
 * the four ItemCardList fields have no DatabaseField annotation, so ORMLite does not store them in
 * this table. The primary key is a plain string built from article and sale location, so
 * generateId must run after those two are set and before the row is saved. getGroupId builds a
 * longer key that adds a group type.
 */
package com.brimeto.core.data.item;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.brimeto.core.sync.Required;
import com.brimeto.core.data.support.ItemCardList;

@DatabaseTable
public class RelationGroup {

    /**
     * Group kinds; getGroupId embeds the constant name, e.g. COLOR.
     */
    public enum GroupType {
        SERVICE, COLOR, SIMILAR, CROSSSALE, ACCESSORY
    }

    /**
     * Not generated by the database; it is set through generateId.
     */
    @DatabaseField(id = true)
    public String id;

    /**
     * Together with article this forms a unique pair, matching the article-location id.
     */
    @SerializedName("sale_location")
    @DatabaseField(uniqueCombo = true)
    @Required
    public String saleLocationId;

    @SerializedName("article")
    @DatabaseField(uniqueCombo = true)
    @Required
    public int article;

    @SerializedName("service_items")
    public ItemCardList serviceItems;

    @SerializedName("color_items")
    public ItemCardList colorItems;

    @SerializedName("similar_items")
    public ItemCardList similarItems;

    @SerializedName("accessory_items")
    public ItemCardList accessoryItems;

    @DatabaseField
    public long downloadTime;

    @SerializedName("timestamp")
    @DatabaseField
    @Required
    public String timestamp;

    /**
     * Builds the row key as article, dash, location: article 405 at location S12 gives 405-S12.
     */
    public static String getId(String saleLocationId, int article) {
        return article + "-" + saleLocationId;
    }

    /**
     * Same pattern with the group type's name in the middle, e.g. 405-COLOR-S12 for the color
     * group.
     */
    public static String getGroupId(String saleLocationId, int article, GroupType groupType) {
        return article + "-" + groupType + "-" + saleLocationId;
    }

    /**
     * Must run after saleLocationId and article are set; otherwise the key holds defaults, e.g.
     * 0-null.
     */
    public void generateId() {
        this.id = getId(this.saleLocationId, this.article);
    }

    /**
     * Prints only scalar fields; the four item lists are left out.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");

        sb.append("id: ").append(id);
        sb.append(", saleLocationId: ").append(saleLocationId);
        sb.append(", article: ").append(article);
        sb.append(", downloadTime: ").append(downloadTime);
        sb.append(", timestamp: ").append(timestamp);

        sb.append('}');
        return sb.toString();
    }

    /**
     * Unlike toString, also compares the item lists, delegating to ItemCardList.equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RelationGroup that = (RelationGroup) o;

        if (article != that.article) return false;
        if (accessoryItems != null ? !accessoryItems.equals(that.accessoryItems) : that.accessoryItems != null)
            return false;
        if (colorItems != null ? !colorItems.equals(that.colorItems) : that.colorItems != null)
            return false;
        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (saleLocationId != null ? !saleLocationId.equals(that.saleLocationId) : that.saleLocationId != null)
            return false;
        if (serviceItems != null ? !serviceItems.equals(that.serviceItems) : that.serviceItems != null)
            return false;
        if (similarItems != null ? !similarItems.equals(that.similarItems) : that.similarItems != null)
            return false;
        if (downloadTime != that.downloadTime) return false;
        if (timestamp != null ? !timestamp.equals(that.timestamp) : that.timestamp != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (saleLocationId != null ? saleLocationId.hashCode() : 0);
        result = 31 * result + article;
        result = 31 * result + (serviceItems != null ? serviceItems.hashCode() : 0);
        result = 31 * result + (colorItems != null ? colorItems.hashCode() : 0);
        result = 31 * result + (similarItems != null ? similarItems.hashCode() : 0);
        result = 31 * result + (accessoryItems != null ? accessoryItems.hashCode() : 0);
        // The cast keeps only the low 32 bits of downloadTime, so times differing only in higher
        // bits hash alike; equals still tells them apart.
        result = 31 * result + (int) downloadTime;
        result = 31 * result + (timestamp != null ? timestamp.hashCode() : 0);
        return result;
    }
}
