/*
 * Checked exception that carries only the detail message given when thrown.
 */
package com.brimeto.newCore.exceptions;

public class PreorderOnlyOneItemException extends Exception {
    public PreorderOnlyOneItemException(String detailMessage) {
        super(detailMessage);
    }
}
