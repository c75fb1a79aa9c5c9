package com.brimeto.core.network.results;

import com.brimeto.core.errors.BasketError;

import java.util.ArrayList;

/** Result of a logout request. */
public class LogoutResult {
    public BasketError error;
    public ArrayList<BasketError> errors;
}
