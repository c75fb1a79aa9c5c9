/*
 * Holds a column count, a scale and a row count as public fields.
 */
package com.brimeto.ui.fragments.orderReturn;

public class ReturnGridMetrics {

    public int columnCount;
    public float scale;
    public int rowCount;
}
