/*
 * Gson-mapped campaign injection for an article: its type, a gift article, a list of benefit
 * article ids with their price, a hint and an outcome. Hint carries a title, text and campaign id,
 * while Outcome describes the benefit's type, value, rounding method, whether it is a percentage
 * and whether it applies to lines. Note that giftArticle is a string while article and the benefit
 * ids are integers.
 */
package com.brimeto.core.notificationObjects.bunny;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Injection {
    @SerializedName("type")
    public String type;
    @SerializedName("gift_article")
    public String giftArticle;
    @SerializedName("benefit_articles")
    public ArrayList<Integer> benefitArticles;
    @SerializedName("hint")
    public Hint hint;
    @SerializedName("benefit_articles_price")
    public float benefitArticlePrice;
    @SerializedName("outcome")
    public Outcome outcome;
    @SerializedName("article")
    public int article;

    public class Hint {

        @SerializedName("title")
        public String title;

        @SerializedName("text")
        public String text;


        @SerializedName("campaign_id")
        public String campaign_id;
    }

    public class Outcome {
        @SerializedName("type")
        public String type;
        @SerializedName("percentage")
        public boolean percentage;
        @SerializedName("round_method")
        public String round_method;
        @SerializedName("value")
        public int value;

        @SerializedName("apply_to_lines")
        public boolean apply_to_lines;
    }

}
