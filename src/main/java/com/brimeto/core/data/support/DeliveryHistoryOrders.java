package com.brimeto.core.data.support;

/** Delivery block of an order return. */
public class DeliveryHistoryOrders {
}
