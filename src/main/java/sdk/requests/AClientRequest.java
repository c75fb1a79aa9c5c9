package sdk.requests;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.ResultReceiver;

import sdk.handler.AHandler;

/**
 * Base for requests run by ClientRequestService. The instance is parcelled into the intent and
 * executed in the service, and its result returns through a ResultReceiver.
 */
public abstract class AClientRequest implements Parcelable {

    protected AHandler handler;

    /**
     * Prepares {@link android.content.Intent} for launch {@link sdk.requests.ClientRequestService}
     * @return {@link android.content.Intent} to execute ClientRequestService
     */
    public final Intent buildIntent(Context context, AHandler h) {
        // The handler lives only on this instance. Subclasses do not parcel it, so results are
        // dispatched here on the caller's side.
        handler = h;
        Intent intent = new Intent(context, ClientRequestService.class);
        // new Handler() binds to the calling thread's Looper. That thread must have one, and
        // results are delivered on it.
        intent.putExtra("nit.bradetro.mymodule.sdk.async.extra.RECIEVER", new RequestResultReciever(new Handler()));
        intent.putExtra("nit.bradetro.mymodule.sdk.async.extra.REQUEST", this);
        return intent;
    }

    /**
     * Handle request result depends on result code.
     * @param resultCode - 0 on success, 1 on error.
     * @param resultData - bundle with result data.
     */
    private void handleResult(int resultCode, Bundle resultData) {
        // On error, onError runs first and deliverResult still runs afterwards with the same
        // bundle.
        if (resultCode == 1 && handler != null) {
            String errMsg = resultData.getString("key_err_msg");
            handler.onError(errMsg);
        }
        if (handler != null) {
            deliverResult(resultData);
        }
    }

    /**
     * Executes the request; called on the service's worker thread.
     */
    protected abstract void execute() throws RequestException;

    /**
     * Writes result of executed request to resultData.
     */
    public abstract void writeResult(Bundle resultData);

    /**
     * Callback method for completed request.
     */
    public abstract void deliverResult(Bundle resultData);

    private class RequestResultReciever extends ResultReceiver {

        public RequestResultReciever(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            handleResult(resultCode, resultData);
        }
    }

}
