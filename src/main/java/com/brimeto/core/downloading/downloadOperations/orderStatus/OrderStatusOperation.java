package com.brimeto.core.downloading.downloadOperations.orderStatus;

import com.google.gson.JsonObject;
import com.brimeto.core.NotificationCenter;
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.downloading.downloadOperations.base.ErrorParsingOperation;
import com.brimeto.core.notificationObjects.bunny.OrderStatusNotificationData;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class OrderStatusOperation extends ErrorParsingOperation {

	private final String orderId;
	private final Date date;

	public OrderStatusOperation(final String orderId, final Date date) {
		this.orderId = orderId;
		this.date = date;
	}

	@Override
	protected void onFailure() {
		super.onFailure();

		try {
			final JsonObject jsonObject = responseJson.getAsJsonObject();
			errors = parseErrors(jsonObject);
		} catch (Exception e) {
		}

		OrderStatusNotificationData data = new OrderStatusNotificationData();
		data.orderId = orderId;
		data.date = date;
		data.errorDescriptor = new ErrorDescriptor(errorCode);
		data.errors = errors;

		final Map<Object, Object> map = new HashMap<>();
		map.put(NotificationCenter.Keys.NOTIFICATION_DATA, data);
		NotificationCenter.getInstance().postNotification(56, map);
	}

	@Override
	protected void onSuccess() {
		super.onSuccess();
		try {
			final String status = responseJson.getAsJsonObject()
					.get("customer_order_status")
					.getAsString();

			OrderStatusNotificationData data = new OrderStatusNotificationData();
			data.orderId = orderId;
			data.date = date;
			data.status = status;

			final Map<Object, Object> map = new HashMap<>();
			map.put(NotificationCenter.Keys.NOTIFICATION_DATA, data);
			NotificationCenter.getInstance().postNotification(56, map);
		} catch (Exception e) {
			errorCode = 4;
			onFailure();
		}
	}
}
