package com.brimeto.core.data.support;

import com.brimeto.core.data.salelocation.SaleLocation;
import com.brimeto.core.data.salelocation.SaleLocationGroup;

import java.util.ArrayList;

/** Downloaded cities and shops to be stored together. */
public class SaleLocationInfo {
    public ArrayList<SaleLocationGroup> groups;
    public ArrayList<SaleLocation> shops;
}
