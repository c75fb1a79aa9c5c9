package com.brimeto.core.network.results;

import com.brimeto.core.data.user.UserInfoDescriptor;
import com.brimeto.core.errors.BasketError;

import java.util.ArrayList;

/** Result of a sign-in or user info request. */
public class UserInfoResult {
    public UserInfoDescriptor userInfo;
    public String token;
    public BasketError error;
    public ArrayList<BasketError> errors;
}
