/*
 * Holds a named range of long bounds. The no-argument constructor gives a null name and bounds of
 * 1, which toString prints as {}.
 */
package com.brimeto.core.downloading.downloadOperations;

public class DownloadRange {
    public String name;
    public long minValue;
    public long maxValue;

    public DownloadRange(String name, long minPrice, long maxPrice) {
        this.name = name;
        this.minValue = minPrice;
        this.maxValue = maxPrice;
    }

    public DownloadRange() {
        this(null, 1, 1);
    }

    @Override
    public String toString() {
        return (this.name != null) ? "{" + name + ", " + this.minValue + ", " + this.maxValue + "}" : "{}";
    }
}
