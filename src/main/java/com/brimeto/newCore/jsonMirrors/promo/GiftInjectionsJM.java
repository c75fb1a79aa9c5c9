/*
 * Maps a versioned list of gift injections with Gson. Each injection ties an integer article to
 * benefit articles and a price; the benefit articles are held as strings while article is an
 * Integer.
 */
package com.brimeto.newCore.jsonMirrors.promo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GiftInjectionsJM {
    @SerializedName("version")
    @Expose
    public Integer version;
    @SerializedName("injections")
    @Expose
    public List<Injection> injections = null;

    public class Injection {

        @SerializedName("type")
        @Expose
        public String type;
        @SerializedName("article")
        @Expose
        public Integer article;
        @SerializedName("benefit_articles")
        @Expose
        public List<String> benefitArticles = null;
        @SerializedName("benefit_articles_price")
        @Expose
        public Integer benefitArticlesPrice;

    }

}
