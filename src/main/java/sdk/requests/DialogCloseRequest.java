/*
 * Closes the current dialog through the dialog service and returns the resulting state as an
 * LTDialogState. Only the url is parceled. The result lives in the instance rebuilt inside the
 * service and reaches the caller only through the Bundle.
 */
package sdk.requests;

import android.os.Bundle;
import android.os.Parcel;

import org.apache.thrift.TException;

import sdk.models.LTDialogState;
import sdk.models.ModelConverter;

public class DialogCloseRequest extends AClientRequest {
	
	public static final Creator<DialogCloseRequest> CREATOR = new Creator<DialogCloseRequest>() {
        public DialogCloseRequest createFromParcel(Parcel source) {
            return new DialogCloseRequest(source);
        }

        public DialogCloseRequest[] newArray(int size) {
            return new DialogCloseRequest[size];
        }
    };
    
    private String url;
    private LTDialogState result;
	
	public DialogCloseRequest(String url) {
		this.url = url;
	}
	
	public DialogCloseRequest(Parcel parcel) {
		url = parcel.readString();
	}
	
	@Override
	public void deliverResult(Bundle resultData) {
		handler.onSuccess(resultData.getSerializable("key_result_obj"));
	}

	@Override
	protected void execute() throws RequestException {
		try {
			// Because the result is an LTDialogState, ClientRequestService also broadcasts it; a
			// null state from the server stays null after conversion.
			result = ModelConverter.convertDialogState(ThriftClients.getDialogClient(url).closeDialog()); 
		} catch (TException e) {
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
		dest.writeString(url);
	}
}
