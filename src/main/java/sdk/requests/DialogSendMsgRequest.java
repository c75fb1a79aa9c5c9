/*
 * Sends a text message into the current dialog and returns the TextMessage the server gives back,
 * converted to an LTTextMessage with id, text and timestamp. Only message and url are parceled.
 * The result is produced inside the service and delivered under key_result_obj.
 */
package sdk.requests;

import android.os.Bundle;
import android.os.Parcel;

import org.apache.thrift.TException;

import sdk.LivetexLogger;
import sdk.models.LTTextMessage;
import sdk.models.ModelConverter;

public class DialogSendMsgRequest extends AClientRequest {

    public static final Creator<DialogSendMsgRequest> CREATOR = new Creator<DialogSendMsgRequest>() {
        public DialogSendMsgRequest createFromParcel(Parcel source) {
            return new DialogSendMsgRequest(source);
        }

        public DialogSendMsgRequest[] newArray(int size) {
            return new DialogSendMsgRequest[size];
        }
    };
	
	private String message;
	private String url;
    private LTTextMessage result;
	
	public DialogSendMsgRequest(String message, String url) {
		this.message = message;
		this.url = url;
	}
	
	/**
	 * Reads message, then url, the same order writeToParcel writes them.
	 */
	public DialogSendMsgRequest(Parcel parcel) {
		message = parcel.readString();
		url = parcel.readString();
	}

	@Override
	public void deliverResult(Bundle resultData) {
		// writeResult stores the value with putSerializable, so it is read back the same way.
		handler.onSuccess(resultData.getSerializable("key_result_obj"));
	}

	@Override
	public void execute() throws RequestException {
		try {
            LivetexLogger.log("DialogSendMsgRequest preparing request URL:" + url + " MSG:" + message);
            // A null TextMessage from the server yields a null result, and the handler then
            // receives onSuccess with null.
            result = ModelConverter.convertTextMessage(ThriftClients.getDialogClient(url).sendMessage(message));
            LivetexLogger.log("DialogSendMsgRequest response " + result);
		} catch (TException e) {
            LivetexLogger.log("DialogSendMsgRequest exception " + e.getMessage());
			throw new RequestException(e.getMessage());
		}
	}

	@Override
	public void writeResult(Bundle resultData) {
		resultData.putSerializable("key_result_obj", result);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(message);
		dest.writeString(url);
	}
}
