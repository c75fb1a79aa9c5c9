package com.brimeto.core.network.results;

import com.brimeto.core.errors.BasketError;

import java.util.ArrayList;

/** Result of a password check. */
public class PasswordCheckResult {
    public BasketError error;
    public ArrayList<BasketError> errors;
}
