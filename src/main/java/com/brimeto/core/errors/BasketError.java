package com.brimeto.core.errors;

/** An error reported by a basket or profile operation. */
public class BasketError {
}
