package com.brimeto.core.network.results;

import com.brimeto.core.data.user.UserInfoDescriptor;
import com.brimeto.core.errors.BasketError;

import java.util.ArrayList;

/** Result of binding a signed-in or registered user to the basket session. */
public class BindUserResult {
    public Enum<?> action;
    public UserInfoDescriptor userInfo;
    public BasketError error;
    public ArrayList<BasketError> errors;
}
