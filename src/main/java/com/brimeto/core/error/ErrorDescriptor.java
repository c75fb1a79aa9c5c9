/*
 * Turns a numeric error code into a localized message by looking up a string resource id in a
 * static table and resolving it through the context held in AppContextHolder.context. It can also
 * carry a free-text description directly. The table is filled once in the static initializer,
 * before any constructor can run. Instances are plain holders with public mutable fields.
 */
package com.brimeto.core.error;

import android.support.v4.util.ArrayMap;

import com.brimeto.AppContextHolder;
import com.brimeto.R;

public class ErrorDescriptor {

    /**
     * Keys are the error codes 1 to 69 inclusive, each mapped to its own resource id. The map is
     * written only in the static block below and is only read afterwards.
     */
    private static final ArrayMap<Integer, Integer> messageIds = new ArrayMap();
    static {
        messageIds.put(1, R.string.error1);
        messageIds.put(2, R.string.error2);
        messageIds.put(3, R.string.error3);
        messageIds.put(4, R.string.error4);
        messageIds.put(5, R.string.error5);
        messageIds.put(6, R.string.error6);
        messageIds.put(7, R.string.error7);
        messageIds.put(8, R.string.error8);
        messageIds.put(9, R.string.error9);
        messageIds.put(10, R.string.error10);
        messageIds.put(11, R.string.error11);
        messageIds.put(12, R.string.error12);
        messageIds.put(13, R.string.error13);
        messageIds.put(14, R.string.error14);
        messageIds.put(15, R.string.error15);
        messageIds.put(16, R.string.error16);
        messageIds.put(17, R.string.error17);
        messageIds.put(18, R.string.error18);
        messageIds.put(19, R.string.error19);
        messageIds.put(20, R.string.error20);
        messageIds.put(21, R.string.error21);
        messageIds.put(22, R.string.error22);
        messageIds.put(23, R.string.error23);
        messageIds.put(24, R.string.error24);
        messageIds.put(25, R.string.error25);
        messageIds.put(26, R.string.error26);
        messageIds.put(27, R.string.error27);
        messageIds.put(28, R.string.error28);
        messageIds.put(29, R.string.error29);
        messageIds.put(30, R.string.error30);
        messageIds.put(31, R.string.error31);
        messageIds.put(32, R.string.error32);
        messageIds.put(33, R.string.error33);
        messageIds.put(34, R.string.error34);
        messageIds.put(35, R.string.error35);
        messageIds.put(36, R.string.error36);
        messageIds.put(37, R.string.error37);
        messageIds.put(38, R.string.error38);
        messageIds.put(39, R.string.error39);
        messageIds.put(40, R.string.error40);
        messageIds.put(41, R.string.error41);
        messageIds.put(42, R.string.error42);
        messageIds.put(43, R.string.error43);
        messageIds.put(44, R.string.error44);
        messageIds.put(45, R.string.error45);
        messageIds.put(46, R.string.error46);
        messageIds.put(47, R.string.error47);
        messageIds.put(48, R.string.error48);
        messageIds.put(49, R.string.error49);
        messageIds.put(50, R.string.error50);
        messageIds.put(51, R.string.error51);
        messageIds.put(52, R.string.error52);
        messageIds.put(53, R.string.error53);
        messageIds.put(54, R.string.error54);
        messageIds.put(55, R.string.error55);
        messageIds.put(56, R.string.error56);
        messageIds.put(57, R.string.error57);
        messageIds.put(58, R.string.error58);
        messageIds.put(59, R.string.error59);
        messageIds.put(60, R.string.error60);
        messageIds.put(61, R.string.error61);
        messageIds.put(62, R.string.error62);
        messageIds.put(63, R.string.error63);
        messageIds.put(64, R.string.error64);
        messageIds.put(65, R.string.error65);
        messageIds.put(66, R.string.error66);
        messageIds.put(67, R.string.error67);
        messageIds.put(68, R.string.error68);
        messageIds.put(69, R.string.error69);
    }

	/**
	 * Stays 0 when the instance was built from free text or by the no-argument constructor, and 0
	 * has no entry in messageIds.
	 */
	public int errorCode;
	public String errorDescription;

    /**
     * Leaves errorCode at 0 and errorDescription null, so callers must set the public fields
     * themselves.
     */
    public ErrorDescriptor() {
    }

	/**
	 * Only codes present in messageIds work: for any other value get returns null, and unboxing
	 * that null for getString throws NullPointerException. The text is resolved once here and
	 * stored, so it reflects the context's resources at construction time.
	 */
	public ErrorDescriptor(int errorCode) {
		this.errorCode = errorCode;
        errorDescription = AppContextHolder.context.getString(messageIds.get(errorCode));
	}

    public ErrorDescriptor(String errorDescription) {
        this.errorCode = 0;
        this.errorDescription = errorDescription;
	}

    /**
     * For code 0 and description x this gives ErrorDescriptor{errorCode=0, errorDescription='x'};
     * a null description prints as 'null'.
     */
    @Override
    public String toString() {
        return "ErrorDescriptor{" +
                "errorCode=" + errorCode +
                ", errorDescription='" + errorDescription + '\'' +
                '}';
    }

}
