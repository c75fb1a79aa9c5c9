/*
 * Checked exception that carries only the message given by its thrower.
 */
package com.brimeto.newCore.exceptions;

public class BasketFinishedException extends Exception {
    public BasketFinishedException(String message) {
        super(message);
    }
}
