/*
 * Mirrors one delivery offer with its stock and offer ids, zone, delivery rate, interval options,
 * and pickup locations with their payment types. It also holds virtual lines, each with a type,
 * article, count and price, plus a total price and an availability time. Nested types are inner
 * classes referenced by qualified name, and Gson fills them from nested JSON objects.
 */
package com.brimeto.newCore.jsonMirrors.basket3;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.brimeto.newCore.dataTransferObjects.DeliveryIntervalDTO;

import java.util.ArrayList;

@SuppressWarnings("UnusedDeclaration")
public class GetDeliveryOffersJM {

	@SerializedName("stock_id")
	@Expose
	public String stockId;
	@SerializedName("delivery_offer_id")
	@Expose
	public String deliveryOfferId;
	@SerializedName("delivery_zone")
	@Expose
	public GetDeliveryOffersJM.DeliveryZone deliveryZone;
	@SerializedName("options")
	@Expose
	public GetDeliveryOffersJM.Options options;
	@SerializedName("virtual_lines")
	@Expose
	public ArrayList<GetDeliveryOffersJM.VirtualLine> virtualLines;
	@SerializedName("delivery_type")
	@Expose
	public String deliveryType;
	/**
	 * Primitive int, so a missing total_price reads as 0, which cannot be told apart from a zero
	 * price.
	 */
	@SerializedName("total_price")
	@Expose
	public int totalPrice;
	@SerializedName("pickup_locations")
	@Expose
	public ArrayList<GetDeliveryOffersJM.PickupLocation> pickupLocations;
	@SerializedName("delivery_rate")
	@Expose
	public GetDeliveryOffersJM.DeliveryRate deliveryRate;
	@SerializedName("datetime_available")
	@Expose
	public String dateTimeAvailable;
	/**
	 * Defaults to false, and also reads false when the key is missing.
	 */
	@SerializedName("kitted")
	@Expose
	public boolean kitted = false;

	public class Options {

		/**
		 * Gson maps interval entries onto DeliveryIntervalDTO using that class's own field
		 * mapping.
		 */
		@SerializedName("interval")
		@Expose
		public ArrayList<DeliveryIntervalDTO> interval;
	}

	public class DeliveryZone {
		@SerializedName("id")
		@Expose
		public String id;

		@SerializedName("title")
		@Expose
		public String title;
	}

	public class DeliveryRate {

		@SerializedName("id")
		@Expose
		public String id;
		@SerializedName("type")
		@Expose
		public String type;
		@SerializedName("name")
		@Expose
		public String name;

	}

	public class PickupLocation {

		/**
		 * Lists the payment type strings for this pickup location; null if the key is absent.
		 */
		@SerializedName("payment_types")
		@Expose
		public ArrayList<String> paymentTypes;
		@SerializedName("datetime_available_iso8601")
		@Expose
		public String dateTimeAvailableISO8601;
		@SerializedName("title")
		@Expose
		public String title;
		@SerializedName("id")
		@Expose
		public String id;

	}

	public class VirtualLine {

		@SerializedName("type")
		@Expose
		public String type;
		@SerializedName("article")
		@Expose
		public String article;
		@SerializedName("count")
		@Expose
		public int count;
		@SerializedName("price")
		@Expose
		public int price;

	}

}
