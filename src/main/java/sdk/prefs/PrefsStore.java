/*
 * Static helpers that store SDK settings in one private SharedPreferences file: an application
 * string, a token, and one URL string per endpoint service. saveEndpoints formats each endpoint as
 * protocol, host, port and path, and restoreEndpoint reads one back by service, so both must use
 * the same keys. Values that were never saved read back as the empty string.
 */
package sdk.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import bradetro.endpoint.Endpoint;
import bradetro.bradetro_service.BradetroService;

import sdk.LivetexLogger;

public class PrefsStore {
    public static void clearPrefs(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.sdk.thrift.PREFS", Context.MODE_PRIVATE);
        // commit writes synchronously, unlike the apply calls in the save methods, which write in
        // the background.
        prefs.edit().clear().commit();
    }

    public static void saveApplication(Context context, String application) {
        SharedPreferences prefs = context.getSharedPreferences("com.sdk.thrift.PREFS", Context.MODE_PRIVATE);
        prefs.edit().putString("com.sdk.thrift.application", application).apply();
    }

    public static String getApplication(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.sdk.thrift.PREFS", Context.MODE_PRIVATE);
        return prefs.getString("com.sdk.thrift.application", "");
    }

    public static void saveToken(Context context, String token) {
        SharedPreferences prefs = context.getSharedPreferences("com.sdk.thrift.PREFS", Context.MODE_PRIVATE);
        prefs.edit().putString("com.sdk.thrift.token", token).apply();
    }

    public static String getToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.sdk.thrift.PREFS", Context.MODE_PRIVATE);
        return prefs.getString("com.sdk.thrift.token", "");
    }

    /**
     * Each service gets its own edit and apply. A service absent from the map is stored as the
     * empty string instead of being left unchanged.
     */
    public static void saveEndpoints(Context context, Map<BradetroService, Endpoint> endpoints) {
        SharedPreferences prefs = context.getSharedPreferences("com.sdk.thrift.PREFS", Context.MODE_PRIVATE);
        prefs.edit().putString("com.sdk.thrift.service.file", endpointToString(endpoints.get(BradetroService.FILE))).apply();
        prefs.edit().putString("com.sdk.thrift.service.dialog", endpointToString(endpoints.get(BradetroService.DIALOG))).apply();
        prefs.edit().putString("com.sdk.thrift.service.presence", endpointToString(endpoints.get(BradetroService.PRESENCE))).apply();
        prefs.edit().putString("com.sdk.thrift.service.visitor", endpointToString(endpoints.get(BradetroService.VISITOR))).apply();
        prefs.edit().putString("com.sdk.thrift.offline.visitor", endpointToString(endpoints.get(BradetroService.OFFLINE_VISITOR))).apply();
        prefs.edit().putString("com.sdk.thrift.offline.operator", endpointToString(endpoints.get(BradetroService.OFFLINE_OPERATOR))).apply();
        prefs.edit().putString("com.sdk.thrift.service.notification", endpointToString(endpoints.get(BradetroService.NOTIFICATION))).apply();
    }

    private static String endpointToString(Endpoint endpoint) {
        return endpoint == null ? "" : endpoint.getProtocol() + "://" + endpoint.getHost() + ":" + (int) endpoint.getPort() + endpoint.getPath();
    }

    public static String restoreEndpoint(Context context, BradetroService service) {
        SharedPreferences prefs = context.getSharedPreferences("com.sdk.thrift.PREFS", Context.MODE_PRIVATE);
        String endpoint = "";
        // Reads the key that saveEndpoints wrote for the same service. A service without a case
        // here returns the empty string.
        switch (service) {
            case FILE:
                endpoint = prefs.getString("com.sdk.thrift.service.file", "");
                break;
            case DIALOG:
                endpoint = prefs.getString("com.sdk.thrift.service.dialog", "");
                break;
            case PRESENCE:
                endpoint = prefs.getString("com.sdk.thrift.service.presence", "");
                break;
            case VISITOR:
                endpoint = prefs.getString("com.sdk.thrift.service.visitor", "");
                break;
            case OFFLINE_OPERATOR:
                endpoint = prefs.getString("com.sdk.thrift.offline.operator", "");
                break;
            case OFFLINE_VISITOR:
                endpoint = prefs.getString("com.sdk.thrift.offline.visitor", "");
                break;
            case NOTIFICATION:
                endpoint = prefs.getString("com.sdk.thrift.service.notification", "");
                break;
        }
        // Logs the service together with the restored string, even when that string is empty.
        LivetexLogger.log("restoreEndpoint " + service + " " + endpoint);
        return endpoint;
    }
}
