/*
 * Authenticates a visitor as a specific Android device, sending the device id and device token
 * together with the application credentials, and returns the AuthenticationResult. It follows the
 * same life cycle as the other requests. The caller constructs it, it is parceled into the service
 * intent and rebuilt through CREATOR, and it runs on the service's worker thread. Its result then
 * reaches the handler under the Bundle key key_result_obj.
 */
package sdk.requests;

import android.os.Bundle;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

import bradetro.authentication_public.AuthenticationResult;
import bradetro.device.DeviceType;
import bradetro.visitor_device.VisitorDevice;

import org.apache.thrift.TException;

import sdk.LivetexLogger;
import sdk.models.LTCapabilities;
import sdk.models.ModelConverter;

public class AuthRequestWithDeviceToken extends AClientRequest {

    public static final Creator<AuthRequestWithDeviceToken> CREATOR = new Creator<AuthRequestWithDeviceToken>() {
        public AuthRequestWithDeviceToken createFromParcel(Parcel source) {
            return new AuthRequestWithDeviceToken(source);
        }

        public AuthRequestWithDeviceToken[] newArray(int size) {
            return new AuthRequestWithDeviceToken[size];
        }
    };
	
	private String appId;
	private String apiKey;
	private String deviceToken;
    private String deviceId;
	private String url;
    private ArrayList<LTCapabilities> capabilities;
	
	/**
	 * The argument order differs from the field order: capabilities come first, then appId,
	 * deviceToken, apiKey, deviceId and url.
	 */
	public AuthRequestWithDeviceToken(ArrayList<LTCapabilities> capabilities, String appId, String deviceToken, String apiKey, String deviceId, String url) {
		this.appId = appId;
		this.apiKey = apiKey;
		this.url = url;
		this.deviceToken = deviceToken;
        this.deviceId = deviceId;
        this.capabilities = capabilities;
	}
	
	/**
	 * The read order must match writeToParcel: appId, apiKey, url, deviceToken, deviceId,
	 * capabilities. It differs from AuthRequest's order, so the two parcel layouts are not
	 * interchangeable.
	 */
	public AuthRequestWithDeviceToken(Parcel parcel) {
		appId = parcel.readString();
		apiKey = parcel.readString();
		url = parcel.readString();
		deviceToken = parcel.readString();
        deviceId = parcel.readString();
        capabilities = (ArrayList<LTCapabilities>) parcel.readSerializable();
	}

    private AuthenticationResult result;
	
	private VisitorDevice buildVisitorDevice() {
        List<LTCapabilities> caps;
        // The default set is broader than AuthRequest's: CHAT, FILES_RECEIVE, OFFLINE and
        // FILES_SEND.
        if (capabilities != null) {
            caps = capabilities;
        } else {
            caps = new ArrayList<LTCapabilities>();
            caps.add(LTCapabilities.CHAT);
            caps.add(LTCapabilities.FILES_RECEIVE);
            caps.add(LTCapabilities.OFFLINE);
            caps.add(LTCapabilities.FILES_SEND);
		}
		VisitorDevice vd = new VisitorDevice(ModelConverter.convertCapabilities(caps), appId, apiKey, deviceId, DeviceType.ANDROID);
		// Unlike AuthRequest, this sets the token without checking it for null first.
		vd.setToken(deviceToken);
		return vd;
	}

	@Override
	protected void execute() throws RequestException {
		try {
			// A TException is logged and rethrown as RequestException, which ClientRequestService
			// turns into result code 1.
			result = ThriftClients.getAuthClient(url).getVisitorDeviceToken(buildVisitorDevice());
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
		dest.writeString(appId);
		dest.writeString(apiKey);
		dest.writeString(url);
		dest.writeString(deviceToken);
        dest.writeString(deviceId);
        dest.writeSerializable(capabilities);
	}
}
