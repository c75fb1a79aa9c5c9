/*
 * Runs parceled AClientRequest objects one intent at a time on the IntentService worker thread. It
 * reports back through the ResultReceiver carried in the same intent. On success it sends code 0
 * with the filled Bundle; on a RequestException it sends code 1 with the message under
 * key_err_msg.
 */
package sdk.requests;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.io.Serializable;

import sdk.models.LTDialogState;

public class ClientRequestService extends IntentService {

    public ClientRequestService() {
        super("ClientRequestService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final ResultReceiver receiver = intent.getParcelableExtra("nit.bradetro.mymodule.sdk.async.extra.RECIEVER");
            final Bundle result = new Bundle();
            try {
                AClientRequest request = intent.getParcelableExtra("nit.bradetro.mymodule.sdk.async.extra.REQUEST");
                request.execute();
                request.writeResult(result);
                Serializable obj = result.getSerializable("key_result_obj");
                if (obj != null) {
                    // A dialog state result is also sent as a broadcast in the state extra, so
                    // listeners other than the requesting handler see each new state.
                    if (obj instanceof LTDialogState) {
                        Intent dlgStateIntent = new Intent("sdk.ACTION_DIALOG_STATE_RECIEVE");
                        dlgStateIntent.putExtra("state", obj);
                        getApplicationContext().sendBroadcast(dlgStateIntent);
                    }
                }
                receiver.send(0, result);
            } catch (RequestException e) {
                result.putString("key_err_msg", e.getMessage());
                receiver.send(1, result);
            }
        }
    }
}
