package com.brimeto.core.network.results;

import com.brimeto.core.errors.BasketError;

import java.util.ArrayList;

/** Result of a basket reset request. */
public class BasketResetResult {
    public Enum<?> basketType;
    public BasketError error;
    public ArrayList<BasketError> errors;
}
