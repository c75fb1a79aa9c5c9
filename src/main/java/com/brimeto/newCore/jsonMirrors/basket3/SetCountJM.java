/*
 * Mirrors a reply holding counts, a total, a price target kept as text and a status string.
 */
package com.brimeto.newCore.jsonMirrors.basket3;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SetCountJM {

    @Expose
    @SerializedName("price_target")
    public String priceTarget;

    /**
     * All counts here are Integer, so a missing key leaves null rather than 0.
     */
    @Expose
    @SerializedName("total_item_count_without_virtual")
    public Integer totalItemCountWithoutVirtual;

    @Expose
    @SerializedName("this_article_count")
    public Integer thisArticleCount;

    @Expose
    @SerializedName("lines_count_without_virtual")
    public Integer linesCountWithoutVirtual;

    @Expose
    @SerializedName("total")
    public Integer total;

    @Expose
    @SerializedName("lines_count")
    public Integer linesCount;

    @Expose
    @SerializedName("status")
    public String status;

}
