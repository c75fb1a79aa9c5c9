/*
 * Sends a confirmation for a message to the dialog service. The call returns nothing, so no result
 * is written and the handler gets onSuccess with null.
 */
package sdk.requests;

import android.os.Bundle;
import android.os.Parcel;

import org.apache.thrift.TException;

import sdk.LivetexLogger;

public class DialogConfirmMsg extends AClientRequest {
	
	public static final Creator<DialogConfirmMsg> CREATOR = new Creator<DialogConfirmMsg>() {
        public DialogConfirmMsg createFromParcel(Parcel source) {
            return new DialogConfirmMsg(source);
        }

        public DialogConfirmMsg[] newArray(int size) {
            return new DialogConfirmMsg[size];
        }
    };
	
	private String message;
	private String url;
	
	public DialogConfirmMsg(String message, String url) {
		this.message = message;
		this.url = url;
	}
	
	/**
	 * Reads message, then url, matching writeToParcel.
	 */
	public DialogConfirmMsg(Parcel parcel) {
		message = parcel.readString();
		url = parcel.readString();
	}

	@Override
	protected void execute() throws RequestException {
		try {
            LivetexLogger.log("DialogConfirmMsg preparing request URL:" + url + " MSG:" + message);
			// This uses the cached dialog client, so the url matters only if no dialog client
			// exists yet.
			ThriftClients.getDialogClient(url).confirmMessage(message);
            LivetexLogger.log("DialogConfirmMsg request complete ");
		} catch (TException e) {
			LivetexLogger.log("DialogConfirmMsg exception " + e.getMessage());
			throw new RequestException(e.getMessage());
		}
	}

	/**
	 * Left empty because there is nothing to return, so the Bundle sent back stays empty.
	 */
	@Override
	public void writeResult(Bundle resultData) {
	}

	@Override
	public void deliverResult(Bundle resultData) {
		handler.onSuccess(null);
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
