/*
 * Holds one app-wide SaleLocationGroupInfo, created empty when the class loads.
 */
package com.brimeto.core;

import com.brimeto.core.data.support.SaleLocationGroupInfo;

public class SaleLocationHolder {

    public static SaleLocationGroupInfo saleLocationGroupInfo = new SaleLocationGroupInfo();

}
