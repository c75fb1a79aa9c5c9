/*
 * Maps a review's JSON onto public fields with Gson. Snake_case keys are named explicitly, and the
 * rest match by field name.
 */
package com.brimeto.core.data.comments;

import com.google.gson.annotations.SerializedName;

/** A user review of an article. */
public class Comment {

    /**
     * Holds the up and down vote counts read from the nested vote_states object.
     */
    public static class VoteStates {
        public int up;
        public int down;
    }

    @SerializedName("review_id")
    public String reviewId;

    public String name;

    public String text;

    public String advantages;

    public String disadvantages;

    @SerializedName("creation_date")
    public String creationDate;

    public String source;

    public int vote;

    @SerializedName("is_best_review")
    public boolean isBestReview;

    @SerializedName("from_expert")
    public boolean fromExpert;

    @SerializedName("vote_states")
    public VoteStates voteStates;
}
