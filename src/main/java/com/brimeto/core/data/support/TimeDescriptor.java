package com.brimeto.core.data.support;

/** Server timestamp and local download time of a stored part of the data. */
public class TimeDescriptor {
    public String timestamp;
    public long downloadTime;
}
