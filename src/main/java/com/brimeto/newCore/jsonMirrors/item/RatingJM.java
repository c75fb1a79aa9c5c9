/*
 * Gson mirror of an item rating: a fractional star value, a vote count and a comment count.
 */
package com.brimeto.newCore.jsonMirrors.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RatingJM {

    @SerializedName("stars")
    @Expose
    public float stars;
    @SerializedName("votes")
    @Expose
    public int votes;
    @SerializedName("comments_count")
    @Expose
    public int commentsCount;
}
