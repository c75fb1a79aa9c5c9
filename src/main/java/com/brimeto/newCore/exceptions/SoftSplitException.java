/*
 * Checked exception whose message is always the same fixed string.
 */
package com.brimeto.newCore.exceptions;

public class SoftSplitException extends Exception {

    @Override
    public String getMessage() {
        return "basket3.soft_split.exception!!!";
    }
}
