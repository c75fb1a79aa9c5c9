/*
 * Sets the visitor's name through the visitor service. No data comes back, so writeResult leaves
 * the Bundle empty and deliverResult reports success with null.
 */
package sdk.requests;

import android.os.Bundle;
import android.os.Parcel;

import org.apache.thrift.TException;

public class VisitorSetNameRequest extends AClientRequest {
	
	public static final Creator<VisitorSetNameRequest> CREATOR = new Creator<VisitorSetNameRequest>() {
        public VisitorSetNameRequest createFromParcel(Parcel source) {
            return new VisitorSetNameRequest(source);
        }

        public VisitorSetNameRequest[] newArray(int size) {
            return new VisitorSetNameRequest[size];
        }
    };
	
	private String name;
	private String url;
	
	public VisitorSetNameRequest(String name, String url) {
		this.name = name;
		this.url = url;
	}
	
	/**
	 * Reads name, then url, matching writeToParcel.
	 */
	public VisitorSetNameRequest(Parcel parcel) {
		name = parcel.readString();
		url = parcel.readString();
	}
	
	@Override
	protected void execute() throws RequestException {
		try {
			// The visitor client is cached, so the url takes effect only if none exists yet; a
			// TException becomes a RequestException and result code 1.
			ThriftClients.getVisitorClient(url).setName(name);
		} catch (TException e) {
			throw new RequestException(e.getMessage());
		}
	}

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
		dest.writeString(name);
		dest.writeString(url);
	}
}
