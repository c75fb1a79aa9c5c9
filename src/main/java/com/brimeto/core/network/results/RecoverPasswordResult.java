package com.brimeto.core.network.results;

import com.brimeto.core.errors.BasketError;

import java.util.ArrayList;

/** Result of a password recovery request. */
public class RecoverPasswordResult {
    public BasketError error;
    public ArrayList<BasketError> errors;
}
