package com.brimeto.core.data.support;

/** An item line of an order return. */
public class ItemsForHistoryOrder {
}
