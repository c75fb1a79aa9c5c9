/*
 * Sends a request whose response is only logged. onSuccess prints the body as a JSON object; a
 * body that is not an object sets code 4 and goes to onFailure, which logs an error line.
 */
package com.brimeto.core.downloading.downloadOperations;

import com.google.gson.JsonObject;
import com.brimeto.core.CoreUtils;

public class SendPushOperation extends BaseDownloadOperation
{
    private static final String logTag = SendPushOperation.class.getSimpleName();

    @Override
    protected void onFailure()
    {
        super.onFailure();
        CoreUtils.logDebug(logTag, "errror SendPushOperation!!!");
    }

    @Override
    protected void onSuccess()
    {
        super.onSuccess();

        try
        {
            JsonObject jsonObject = this.responseJson.getAsJsonObject();
            CoreUtils.logDebug(logTag, "response object " + jsonObject.toString());
        }
        catch (Exception ex)
        {
            errorCode = 4;
            onFailure();
        }
    }
}
