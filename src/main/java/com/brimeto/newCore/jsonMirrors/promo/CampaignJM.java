/*
 * Maps a promo campaign JSON record onto public fields with Gson, where each @SerializedName gives
 * the snake_case key for its camelCase field. @Expose marks every field for inclusion when Gson is
 * built to skip unexposed fields. Fields typed Object take whatever generic structure Gson builds
 * for that key, such as a map, a list or a primitive. The nested campaign type and consumer
 * entries are inner classes filled from nested JSON objects.
 */
package com.brimeto.newCore.jsonMirrors.promo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CampaignJM {
  @SerializedName("additional_manager")
  @Expose
  public Object additionalManager;
  @SerializedName("campaign_type")
  @Expose
  public CampaignType campaignType;
  @SerializedName("certificate_properties")
  @Expose
  public Object certificateProperties;
  @SerializedName("consumer_list")
  @Expose
  public List<ConsumerList> consumerList = null;
  @SerializedName("code")
  @Expose
  public String code;
  @SerializedName("date_finish")
  @Expose
  public String dateFinish;
  @SerializedName("date_start")
  @Expose
  public String dateStart;
  @SerializedName("emitent_article")
  @Expose
  public Object emitentArticle;
  @SerializedName("expiry_date_of_the_announcement")
  @Expose
  public Object expiryDateOfTheAnnouncement;
  @SerializedName("id")
  @Expose
  public Integer id;
  @SerializedName("name")
  @Expose
  public String name;
  @SerializedName("page_properties")
  @Expose
  public Object pageProperties;
  @SerializedName("rule_sets")
  @Expose
  public List<Object> ruleSets = null;
  @SerializedName("rules_for_store")
  @Expose
  public Object rulesForStore;
  @SerializedName("sale_location_ids")
  @Expose
  public List<String> saleLocationIds = null;
  @SerializedName("short_description")
  @Expose
  public String shortDescription;
  @SerializedName("timer_disabled")
  @Expose
  public Boolean timerDisabled;
  @SerializedName("type")
  @Expose
  public String type;

  public class ConsumerList {
    @SerializedName("code")
    @Expose
    public String code;
    @SerializedName("id")
    @Expose
    public Integer id;
    @SerializedName("name")
    @Expose
    public String name;
    @SerializedName("banners")
    @Expose
    public List<Object> banners = null;
    @SerializedName("text")
    @Expose
    public List<Object> text = null;

  }

  public class CampaignType {
    @SerializedName("code")
    @Expose
    public String code;
    @SerializedName("name")
    @Expose
    public String name;

  }

}
