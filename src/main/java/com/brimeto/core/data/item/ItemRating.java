/*
 * Holds an item's rating figures as an ORMLite table row keyed by id, with Gson and Jackson names
 * for each field: vote and comment counts, overall and star scores, and a timestamp. update
 * refreshes a held instance, and equals and hashCode cover all six fields.
 */
package com.brimeto.core.data.item;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.brimeto.core.sync.Required;

@DatabaseTable
public class ItemRating {

    @DatabaseField(id = true)
    public String id;

    /**
     * Plain int, so a missing JSON value leaves 0.
     */
    @DatabaseField
    @SerializedName("votes")
    @JsonProperty("votes")
    @Required
    public int votes;

    @DatabaseField
    @SerializedName("comments_count")
    @JsonProperty("comments_count")
    public int commentsCount;

    @DatabaseField
    @SerializedName("overall")
    @JsonProperty("overall")
    public float overall;

    @DatabaseField
    @SerializedName("stars")
    @JsonProperty("stars")
    public float stars;

    @DatabaseField
    @SerializedName("timestamp")
    @JsonProperty("timestamp")
    public String timestamp;

    public ItemRating() {
    }

    /**
     * Copies every field except id, so the row key is kept.
     */
    public void update(final ItemRating rating) {

        votes = rating.votes;
        commentsCount = rating.commentsCount;
        overall = rating.overall;
        stars = rating.stars;
        timestamp = rating.timestamp;
    }

    @Override
    public String toString() {
        return "{" +
                "id: " + id +
                ", votes: " + votes +
                ", comments_count: " + commentsCount +
                ", overall: " + overall +
                ", stars: " + stars +
                ", timestamp: " + timestamp +
                '}';
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final ItemRating rating = (ItemRating) o;

        // Float.compare makes NaN equal to NaN and keeps 0.0f apart from -0.0f.
        if (Float.compare(rating.overall, overall) != 0) return false;
        if (Float.compare(rating.stars, stars) != 0) return false;
        if (votes != rating.votes) return false;
        if (commentsCount != rating.commentsCount) return false;
        if (id != null ? !id.equals(rating.id) : rating.id != null) return false;
        return !(timestamp != null ? !timestamp.equals(rating.timestamp) : rating.timestamp != null);

    }

    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + votes;
        // commentsCount is an int, widened to float before its bits are taken. A count of 3
        // becomes 3.0f and adds Float.floatToIntBits(3.0f), which is 1077936128, while 0 adds 0.
        result = 31 * result + (commentsCount != +0.0f ? Float.floatToIntBits(commentsCount) : 0);
        // Both signed zeros compare equal to +0.0f and add 0; other values add their raw bits.
        result = 31 * result + (overall != +0.0f ? Float.floatToIntBits(overall) : 0);
        result = 31 * result + (stars != +0.0f ? Float.floatToIntBits(stars) : 0);
        result = 31 * result + (timestamp != null ? timestamp.hashCode() : 0);
        return result;
    }
}
