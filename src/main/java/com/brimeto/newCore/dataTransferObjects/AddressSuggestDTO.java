/*
 * One address suggestion: its text, its source kind and a history flag.
 */
package com.brimeto.newCore.dataTransferObjects;

public class AddressSuggestDTO {
    public String address;

    public Type type;

    public boolean isInHistory;

    public static enum Type {LOCATION, HISTORY, SUGGEST}

}
