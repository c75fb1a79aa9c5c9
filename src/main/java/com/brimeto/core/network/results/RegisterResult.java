/*
 * Carries the user id, email and token returned by a registration, or an error with its errors
 * list.
 */
package com.brimeto.core.network.results;

import com.brimeto.core.errors.BasketError;

import java.util.ArrayList;

/** Result of a registration request. */
public class RegisterResult {
    public String userId;
    public String email;
    public String token;
    public BasketError error;
    public ArrayList<BasketError> errors;
}
