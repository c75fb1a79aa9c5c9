/*
 * Checked exception that carries an optional description as its message.
 */
package com.brimeto.newCore.exceptions;

public class OrderPayException extends Exception {

    public OrderPayException() {
        super();
    }

    public OrderPayException(String description) {
        super(description);
    }
}
