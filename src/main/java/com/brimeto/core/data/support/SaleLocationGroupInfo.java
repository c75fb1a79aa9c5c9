package com.brimeto.core.data.support;

import com.brimeto.core.data.salelocation.SaleLocation;
import com.brimeto.core.data.salelocation.SaleLocationGroup;

import java.util.ArrayList;

/** A city (sale location group) with its shops and the shop chosen in it. */
public class SaleLocationGroupInfo {
    public SaleLocationGroup group;
    public ArrayList<SaleLocation> saleLocations;
    public String saleLocationId;
}
