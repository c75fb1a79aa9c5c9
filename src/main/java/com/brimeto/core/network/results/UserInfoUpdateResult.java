package com.brimeto.core.network.results;

import com.brimeto.core.errors.BasketError;

import java.util.ArrayList;

/** Result of a user info update. */
public class UserInfoUpdateResult {
    public BasketError error;
    public ArrayList<BasketError> errors;
}
