/*
 * Maps a versioned list of discount injections, each holding an article, an outcome and a hint.
 * validateForBasketLines decides whether an injection applies to the current basket. It needs a
 * hint with a title, an article, a hint campaign id matching one of two fixed basket campaign
 * codes, and a basket item with the same article.
 */
package com.brimeto.newCore.jsonMirrors.promo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.brimeto.newCore.dataTransferObjects.BasketItemDTO;

import java.util.ArrayList;

public class DiscountInjectionsJM {

  @SerializedName("version")
  @Expose
  public Integer version;
  @SerializedName("injections")
  @Expose
  public ArrayList<Injection> injections = null;

  public class Outcome {

    @SerializedName("type")
    @Expose
    public String type;
    @SerializedName("value")
    @Expose
    public Integer value;
    @SerializedName("percentage")
    @Expose
    public Boolean percentage;
    @SerializedName("apply_to_lines")
    @Expose
    public Boolean apply_to_lines;
    @SerializedName("round_method")
    @Expose
    public String roundMethod;

  }

  public class Injection {

    @SerializedName("type")
    @Expose
    public String type;
    @SerializedName("article")
    @Expose
    public Integer article;
    @SerializedName("outcome")
    @Expose
    public Outcome outcome;
    @SerializedName("hint")
    @Expose
    public Hint hint;

    /**
     * Returns false at the first missing piece, so hint must be checked before the campaign
     * helpers read hint.campaignId. Example: campaignId "36304_BASKET" (the match ignores case),
     * article 100 and a basket item with article 100 give true. Any other campaign id gives false
     * without scanning the basket.
     */
    public boolean validateForBasketLines(ArrayList<BasketItemDTO> basketItems) {
      if (hint == null) return false;
      if (article == null) return false;
      if ((hint.title == null) || (hint.title.isEmpty())) return false;
      if (isNpercentDiscount() || isMastercardDiscount()) {
        for (BasketItemDTO mlCartItem : basketItems) {
          // Returns on the first item whose article compares equal; later items are not examined.
          if (mlCartItem.article.compareTo(article) == 0)
            return true;
        }
      } else {
        return false;
      }
      return false;
    }

    /**
     * Dereferences hint, so it throws NullPointerException when called before a hint exists;
     * validateForBasketLines guards this.
     */
    public boolean isNpercentDiscount() {
      return "36304_basket".equalsIgnoreCase(hint.campaignId);
    }

    public boolean isMastercardDiscount() {
      return "36072_basket".equalsIgnoreCase(hint.campaignId);
    }

  }

  public class Hint {

    @SerializedName("campaign_id")
    @Expose
    public String campaignId;
    @SerializedName("title")
    @Expose
    public String title;
    @SerializedName("text")
    @Expose
    public String text;

  }

}
