/*
 * Fetches part of the dialog's message history and returns it as a list of TextMessage objects,
 * without converting them to LT models. The from and count values are passed unchanged as shorts
 * to getMessageHistory.
 */
package sdk.requests;

import android.os.Bundle;
import android.os.Parcel;

import java.util.ArrayList;

import bradetro.message.TextMessage;

import org.apache.thrift.TException;

import sdk.LivetexLogger;

public class DialogMsgHistoryRequest extends AClientRequest {
	
	public static final Creator<DialogMsgHistoryRequest> CREATOR = new Creator<DialogMsgHistoryRequest>() {
        public DialogMsgHistoryRequest createFromParcel(Parcel source) {
            return new DialogMsgHistoryRequest(source);
        }

        public DialogMsgHistoryRequest[] newArray(int size) {
            return new DialogMsgHistoryRequest[size];
        }
    };
	
	private short from;
	private short count;
	private String url;
	private ArrayList<TextMessage> history;
	
	public DialogMsgHistoryRequest(short from, short count, String url) {
		this.from = from;
		this.count = count;
		this.url = url;
	}
	
	/**
	 * The shorts travel as decimal strings: from 0 and count 20 are written as "0" and "20" and
	 * parsed back with Short.valueOf. A non-numeric string would throw NumberFormatException.
	 */
	public DialogMsgHistoryRequest(Parcel parcel) {
		from = Short.valueOf(parcel.readString());
		count = Short.valueOf(parcel.readString());
		url = parcel.readString();
	}
	
	@Override
	public void deliverResult(Bundle resultData) {
		handler.onSuccess(resultData.get("key_result_obj"));
	}

	@Override
	public void execute() throws RequestException  {
		try {
            LivetexLogger.log("DialogMsgHistoryRequest preparing request " + url);
			// The returned list is cast to ArrayList so that writeResult can store it with
			// putSerializable.
			history = (ArrayList<TextMessage>) ThriftClients.getDialogClient(url).getMessageHistory(from, count);
            LivetexLogger.log("DialogMsgHistoryRequest response " + history);
		} catch (TException e) {
            LivetexLogger.log("DialogMsgHistoryRequest exception " + e.getMessage());
			throw new RequestException(e.getMessage());
		}
	}

	@Override
	public void writeResult(Bundle resultData) {
		resultData.putSerializable("key_result_obj", history);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(String.valueOf(from));
		dest.writeString(String.valueOf(count));
		dest.writeString(url);
	}
}
