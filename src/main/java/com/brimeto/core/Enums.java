/*
 * Holds only integer codes, grouped in one nested holder, with nothing computed from them.
 */
package com.brimeto.core;

/** Named NotificationCenter codes of the older models and views. */
public class Enums {

    /**
     * The values are not contiguous: 4 and 10, then 201 through 213. A new code must differ from
     * every listed value, or two names would become indistinguishable.
     */
    public static final class NotificationNames {
        public static final int CONNECTION_STATUS_CHANGED = 4;
        public static final int SVG_FILE_DOWNLOADED = 10;
        /**
         * From here the codes rise by one from 201.
         */
        public static final int TAB_BAR_HIDING = 201;
        public static final int BASKET_CURRENT_STATE_DOWNLOADED = 202;
        public static final int BASKET_ADD_ITEM_RESULT = 203;
        public static final int QUICK_ORDER_RESULT = 204;
        public static final int RESET_BASKET_RESULT = 205;
        public static final int USER_AUTHORIZE_RESULT = 206;
        public static final int USER_REGISTER_RESULT = 207;
        public static final int GET_USER_INFO_RESULT = 208;
        public static final int LOGOUT_RESULT = 209;
        public static final int USER_INFO_UPDATE_RESULT = 210;
        public static final int RECOVER_PASSWORD_RESULT = 211;
        public static final int PASSWORD_CHECK_RESULT = 212;
        public static final int BIND_USER_TO_BASKET_RESULT = 213;
    }
}
