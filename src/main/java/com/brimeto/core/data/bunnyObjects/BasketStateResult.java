package com.brimeto.core.data.bunnyObjects;

/** State of a basket as the server reports it, with the order id once ordered. */
public class BasketStateResult {
    public String stateName;
    public Basket basket;
    public String orderId;
}
