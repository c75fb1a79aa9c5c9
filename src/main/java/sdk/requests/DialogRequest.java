/*
 * Opens a dialog with the given DialogAttributes and returns the server's dialog state as an
 * LTDialogState. The attributes travel through the parcel as a Serializable. Because the result is
 * an LTDialogState, the service also broadcasts it alongside the normal handler callback.
 */
package sdk.requests;

import android.os.Bundle;
import android.os.Parcel;

import bradetro.dialog.DialogAttributes;

import org.apache.thrift.TException;

import sdk.LivetexLogger;
import sdk.models.LTDialogState;
import sdk.models.ModelConverter;

public class DialogRequest extends AClientRequest {
	
	public static final Creator<DialogRequest> CREATOR = new Creator<DialogRequest>() {
        public DialogRequest createFromParcel(Parcel source) {
            return new DialogRequest(source);
        }

        public DialogRequest[] newArray(int size) {
            return new DialogRequest[size];
        }
    };
	
	private DialogAttributes attributes;
	private String url;
	private LTDialogState result;
	
	public DialogRequest(DialogAttributes attributes, String url) {
		this.attributes = attributes;
		this.url = url;
	}
	
	/**
	 * Reads attributes before url, mirroring writeToParcel; a null attributes value comes back as
	 * null.
	 */
	public DialogRequest(Parcel parcel) {
		attributes = (DialogAttributes) parcel.readSerializable();
		url = parcel.readString();
	}
	
	@Override
	public void deliverResult(Bundle resultData) {
		handler.onSuccess(resultData.getSerializable("key_result_obj"));
	}

	@Override
	public void execute() throws RequestException {
		try {
            LivetexLogger.log("DialogRequest preparing request " + url + " " + attributes);
			// The dialog client is cached in ThriftClients, so the url matters only for the first
			// dialog call after a reset.
			result = ModelConverter.convertDialogState(ThriftClients.getDialogClient(url).openDialog(attributes));
            LivetexLogger.log("DialogRequest response " + result);
        } catch (TException e) {
            LivetexLogger.log("DialogRequest exception " + e.getMessage());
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
		dest.writeSerializable(attributes);
		dest.writeString(url);
	}
}
