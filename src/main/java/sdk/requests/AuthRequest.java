/*
 * Authenticates a visitor at application level against the authentication service and hands back
 * the AuthenticationResult. The caller's constructor fills the fields. The object is then parceled
 * into the service intent and rebuilt through CREATOR. Finally, execute makes the call, and
 * writeResult and deliverResult carry the result through a Bundle to the handler.
 */
package sdk.requests;

import android.os.Bundle;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

import bradetro.authentication_public.AuthenticationResult;
import bradetro.visitor_application.VisitorApplication;

import org.apache.thrift.TException;

import sdk.LivetexLogger;
import sdk.models.LTCapabilities;
import sdk.models.ModelConverter;

public class AuthRequest extends AClientRequest {
	
	/**
	 * Parcelable needs this so that ClientRequestService can rebuild the request from the intent
	 * extra.
	 */
	public static final Creator<AuthRequest> CREATOR = new Creator<AuthRequest>() {
        public AuthRequest createFromParcel(Parcel source) {
            return new AuthRequest(source);
        }

        public AuthRequest[] newArray(int size) {
            return new AuthRequest[size];
        }
    };
	
	private String appId;
	private String apiKey;
	private String authToken;
	private String url; 
	private ArrayList<LTCapabilities> capabilities;
	
	public AuthRequest(String appId, String apiKey, String authToken, String url, ArrayList<LTCapabilities> capabilities) {
		this.appId = appId;
		this.apiKey = apiKey;
		this.url = url;
		this.authToken = authToken;
		this.capabilities = capabilities;
	}
	
	/**
	 * Reads the fields in exactly the order writeToParcel writes them: url, appId, apiKey,
	 * authToken, then the capability list. Changing one side without the other mixes up the
	 * fields.
	 */
	public AuthRequest(Parcel parcel) {
		url = parcel.readString();
		appId = parcel.readString();
		apiKey = parcel.readString();
		authToken = parcel.readString();
		capabilities = (ArrayList<LTCapabilities>) parcel.readSerializable();
	}

	private AuthenticationResult result;
	
	private VisitorApplication buildVisitorApplication() {
        List<LTCapabilities> caps;
		// When no capabilities are given, the visitor declares only CHAT and FILES_RECEIVE.
		if (capabilities != null) {
            caps = capabilities;
        } else {
            caps = new ArrayList<LTCapabilities>();
            caps.add(LTCapabilities.CHAT);
            caps.add(LTCapabilities.FILES_RECEIVE);
		}
		VisitorApplication va = new VisitorApplication(ModelConverter.convertCapabilities(caps), appId, apiKey);
        LivetexLogger.log("AuthRequest buildVisitorApplication " + va);
		// The token is set only when present; otherwise that field stays unset on the
		// VisitorApplication.
		if (authToken != null) {
			va.setToken(authToken);
		}
		return va;
	}

	@Override
	protected void execute() throws RequestException {
		try {
            LivetexLogger.log("AuthRequest preparing request URL:" + url + " appId:" + appId + " " + capabilities);
			// Each call builds a fresh authentication client, so the url is honored every time; a
			// null url falls back to a fixed endpoint inside ThriftClients.
			result = ThriftClients.getAuthClient(url).getVisitorApplicationToken(buildVisitorApplication());
		} catch (TException e) {
            LivetexLogger.log("AuthRequest request exception " + e.getMessage());
			throw new RequestException(e.getMessage());
		}
	}

	@Override
	public void writeResult(Bundle resultData) {
		resultData.putSerializable("key_result_obj", result);
	}

	@Override
	public void deliverResult(Bundle resultData) {
		handler.onSuccess(resultData.get("key_result_obj"));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(url);
		dest.writeString(appId);
		dest.writeString(apiKey);
		dest.writeString(authToken);
		dest.writeSerializable(capabilities);
	}
}
