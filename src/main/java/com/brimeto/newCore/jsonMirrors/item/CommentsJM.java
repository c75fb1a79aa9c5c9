/*
 * Gson mirror of a review response: a list of reviews plus statistics. The statistics hold one set
 * of values for all reviews and another for the filtered subset. Each set gives a total count,
 * vote counts per star value and counts per source.
 */
package com.brimeto.newCore.jsonMirrors.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.brimeto.core.data.comments.Comment;

import java.util.ArrayList;

public class CommentsJM {

    @SerializedName("reviews")
    @Expose
    public ArrayList<Comment> listComment = null;

    @SerializedName("stats")
    public CommentsStatsJM stats;

    /**
     * page, perPage and articleId have no annotations, so Gson matches them by their Java names,
     * and each stays 0 when the key is absent.
     */
    public int page;
    public int perPage;
    public int articleId;

    public class CommentsStatsJM {

        @SerializedName("all")
        public CommentStatsValueJM allComments;

        @SerializedName("filtered")
        public CommentStatsValueJM filteredComments;

        public class CommentStatsValueJM {

            @SerializedName("sources_count")
            public SourcesCountJM sourcesCount;

            @SerializedName("stars_count")
            public StarsCountJM starsCount;

            @SerializedName("count")
            public int count;

            /**
             * Vote counts keyed by star value from 1 to 5; a missing key leaves its count at 0.
             */
            public class StarsCountJM {

                @SerializedName("vote_1")
                public int vote1;

                @SerializedName("vote_2")
                public int vote2;

                @SerializedName("vote_3")
                public int vote3;

                @SerializedName("vote_4")
                public int vote4;

                @SerializedName("vote_5")
                public int vote5;
            }

            public class SourcesCountJM {

                @SerializedName("yandex_market")
                public int yandexMarket;

                @SerializedName("media_markt")
                public int mediaMarkt;
            }
        }
    }
}
