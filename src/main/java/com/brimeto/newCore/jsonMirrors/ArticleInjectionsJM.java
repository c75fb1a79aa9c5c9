/*
 * Mirrors a JSON reply that holds processing metadata and a list of article injections. Each
 * injection carries campaign text, start and finish strings, rules and display badges, and Gson
 * fills the public fields by their serialized names.
 */
package com.brimeto.newCore.jsonMirrors;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

@SuppressWarnings({"unused", "NoFieldTypeCheck"})
public class ArticleInjectionsJM {

	@SerializedName("processed_by")
	@Expose
	public String processedBy;
	@SerializedName("server_time")
	@Expose
	public String serverTime;
	@SerializedName("elapsed")
	@Expose
	public String elapsed;
	// Stays null when the reply has no injections key, so readers must null-check before
	// iterating.
	@SerializedName("injections")
	@Expose
	public List<Injection> injections = null;

	public class Injection {

		@SerializedName("text")
		@Expose
		public String text;
		@SerializedName("title")
		@Expose
		public String title;
		@SerializedName("campaign_finish")
		@Expose
		public String campaignFinish;
		@SerializedName("campaign_start")
		@Expose
		public String campaignStart;
		@SerializedName("campaign_id")
		@Expose
		public String campaignId;
		/**
		 * rules and websiteRuleUrl are typed Object, so Gson keeps whatever JSON arrives as
		 * generic maps, lists, strings, numbers or booleans.
		 */
		@SerializedName("rules")
		@Expose
		public List<Object> rules = null;
		@SerializedName("website_rule_url")
		@Expose
		public Object websiteRuleUrl;
		@SerializedName("badges")
		@Expose
		public List<Badge> badges = null;
		/**
		 * Boxed Boolean, so an absent key reads as null rather than false.
		 */
		@SerializedName("campaign_timer_disabled")
		@Expose
		public Boolean campaignTimerDisabled;

	}

	public class Badge {

		@SerializedName("sort")
		@Expose
		public Integer sort;
		@SerializedName("href")
		@Expose
		public Object href;
		@SerializedName("type")
		@Expose
		public String type;
		@SerializedName("position")
		@Expose
		public String position;
		@SerializedName("destination")
		@Expose
		public String destination;
		@SerializedName("value")
		@Expose
		public Object value;
		@SerializedName("src")
		@Expose
		public String src;

	}

}
