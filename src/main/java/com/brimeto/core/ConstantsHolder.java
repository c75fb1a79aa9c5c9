package com.brimeto.core;

/** The older name of NotificationCenter's keys, for the classes that still read it. */
public class ConstantsHolder {

    public static final class Keys {
        public static final NotificationCenter.Keys NOTIFICATION_DATA = NotificationCenter.Keys.NOTIFICATION_DATA;
    }
}
