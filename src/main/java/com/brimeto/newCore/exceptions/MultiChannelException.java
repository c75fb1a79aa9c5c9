/*
 * Checked exception whose message is always fixed Russian text saying the basket contents changed.
 */
package com.brimeto.newCore.exceptions;

public class MultiChannelException extends Exception {
    @Override
    public String getMessage() {
        return "Состав корзины изменился";
    }
}
