package com.brimeto.core.data.salelocation;

/** Id and name of a city (sale location group). */
public class ShortSaleLocationGroup {
    public String id;
    public String name;
}
