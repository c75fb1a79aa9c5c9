package com.brimeto.core.network.results;

import com.brimeto.core.data.bunnyObjects.BasketStateResult;
import com.brimeto.core.errors.BasketError;

import java.util.ArrayList;

/** Result of a basket state or quick order request. */
public class QuickOrderResult {
    public Enum<?> basketType;
    public BasketStateResult state;
    public BasketError error;
    public ArrayList<BasketError> errors;
}
