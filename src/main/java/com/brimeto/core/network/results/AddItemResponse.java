/*
 * DownloadService fills this for adds and removes alike: basketType and result.article are set
 * before the request, and error is set only on failure.
 */
package com.brimeto.core.network.results;

import com.brimeto.core.data.bunnyObjects.AddItemResult;
import com.brimeto.core.errors.BasketError;

import java.util.ArrayList;

/** Result of an add-to-basket request. */
public class AddItemResponse {
    public Enum<?> basketType;
    public AddItemResult result;
    public int reason;
    public BasketError error;
    public ArrayList<BasketError> errors;
}
