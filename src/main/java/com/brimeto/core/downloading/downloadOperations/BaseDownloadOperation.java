/*
 * Runs one HTTP request on a shared thread pool and passes the outcome to hooks that subclasses
 * override. start() marks the operation running, records the start time and submits execute().
 * execute() either fetches two special URLs as plain text into rawData, or sends a GET, POST or
 * PUT, reads the body (gunzipping it if needed), parses it into responseJson and maps a JSON
 * "status" field onto errorCode. An errorCode of 0 leads to onSuccess and any other value to
 * onFailure; both base versions log and report timing, so overrides call super first. Each path
 * through execute ends in its finally, which sets finished, clears running and removes the
 * operation from downloadManager, so downloadManager must be set before start().
 */
package com.brimeto.core.downloading.downloadOperations;

import android.os.Build;
import android.support.v4.app.Fragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brimeto.Keystore;
import com.brimeto.core.AnalyticsHelper;
import com.brimeto.core.AppPaths;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.UserSettingsManager;
import com.brimeto.core.downloading.DownloadQueue;
import com.brimeto.ui.activities.NavigationActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public abstract class BaseDownloadOperation {

    private static final String TAG = BaseDownloadOperation.class.getSimpleName();
    /**
     * All operations share this pool, and a cached pool adds threads as needed, so operations run
     * concurrently and every callback runs off the caller's thread.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * In this class params is used only to build log text; a null value logs as "{}".
     */
    public DownloadRange params = new DownloadRange();
    public RequestType requestType = RequestType.GET;
    public DownloadQueue downloadManager;
    /**
     * When non-null, postParams becomes the form-encoded POST body and takes precedence over body.
     */
    public HashMap<String, String> postParams;
    public String body;
    public String url;
    public int requestCount;
    public boolean offline = false; // when set, onOffline() is called instead of performing the request
    /**
     * 0 means success. execute sets 3 for no network or any thrown exception, 4 for a non-200
     * status or a JSON null, and 18 to 23 from mapStatusCode; subclasses set their own values
     * before calling onFailure.
     */
    protected int errorCode = 0;
    protected boolean finished = false;
    protected boolean running = false;
    protected JsonElement responseJson;
    /**
     * Filled only on the plain-text path in fetchPriceAtStore and fetchMVideo; the JSON path
     * leaves it untouched.
     */
    protected String rawData;
    /**
     * startTime is set in logStart and endTime in reportAnalytics; their difference is the
     * duration that gets logged and tracked.
     */
    private long startTime;
    private long endTime;

    // Trust manager
    TrustManager[] trustManagers = new TrustManager[] {

            new X509TrustManager() {

                @Override
                public void checkClientTrusted(
                        java.security.cert.X509Certificate[] chain,
                        String authType) throws CertificateException {
                }

                @Override
                public void checkServerTrusted(
                        java.security.cert.X509Certificate[] chain,
                        String authType) throws CertificateException {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }
            }
    };

    /**
     * logStart runs on the caller's thread before submission, so the measured time includes any
     * wait in the pool. Calling start twice submits execute twice.
     */
    public void start() {
        running = true;
        logStart();
        executor.submit(new Runnable() {
            public void run() {
                execute();
            }
        });
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * cancel only marks the operation finished and removes it; an execute that is already running
     * does not check finished, so it still runs its callbacks and removes itself again.
     */
    public void cancel() {
        finished = true;
        downloadManager.remove(BaseDownloadOperation.this);
    }

    public boolean isRunning() {
        return running;
    }

    protected void logStart() {
        CoreUtils.logDebug(TAG, "Started download operation " + this.getClass().getSimpleName());
        String logString = "";
        if (params != null)
            logString = params.toString();
        else
            logString = "{}";

        CoreUtils.logDebug(TAG, "NETWORK: starting " + this.getClass().getSimpleName() + ", " + logString);


        startTime = System.currentTimeMillis();
    }

    protected void onFailure() {
        String logString = "";
        if (params != null)
            logString = params.toString();
        else
            logString = "{}";

        CoreUtils.logDebug(TAG, "NETWORK: failed " + this.getClass().getSimpleName() + ", " + logString);
        CoreUtils.logDebug(TAG, "Failed operation " + this.getClass().getSimpleName());

        reportAnalytics();


    }

    protected void onSuccess() {
        String logString = "";
        if (params != null)
            logString = params.toString();
        else
            logString = "{}";

        CoreUtils.logDebug(TAG, "NETWORK: finished " + this.getClass().getSimpleName() + ", " + logString);
        CoreUtils.logDebug(TAG, "Successfully finished operation " + this.getClass().getSimpleName());

        reportAnalytics();

    }

    /**
     * Empty by default. After it returns, execute still dispatches on errorCode, which is normally
     * 0, so onSuccess follows.
     */
    protected void onOffline() {

    }


    @SuppressWarnings("deprecation")
    private void execute() {

        try {
            // Without network, no connection is opened; errorCode becomes 3 and onFailure runs.
            if (CoreUtils.isNetworkAvailable()) {

                // This return skips both callbacks, but the finally below still marks the
                // operation finished and removes it.
                if (this.url == null || this.url.isEmpty())
                    return;


                // These two urls are fetched as plain text into rawData instead of JSON. The
                // helpers call the callbacks and remove themselves.
                if(this.url.equals(AppPaths.getPriceAtStoreUrl())){

                    // Matches only when url equals this string exactly. The helper runs its own
                    // callbacks and finally, and after the return the finally of execute runs as
                    // well.
                    fetchPriceAtStore();
                    return;
                }

                if(this.url.equals(AppPaths.getMvideoOnUrl())){

                    fetchMVideo();
                    return;
                }

                URL url = new URL(this.url);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                // Connect and read timeouts are 60 000 ms each.
                con.setConnectTimeout(60 * 1000);
                con.setReadTimeout(60 * 1000);


                if (!offline) {
                    int statusCode;
                    switch (requestType) {
                        case POST: {
                            con.setRequestMethod("POST");
                            con.setDoOutput(true);

                            String requLink = this.url;

                            // Bunny requests are recognised by the base URL appearing anywhere in
                            // url. They get a JSON content type, a fresh UUID request id, the
                            // stored basket session id and the Keystore headers. Every other POST
                            // is form-encoded and asks for a gzip response.
                            if (requLink.contains(Keystore.getBunnyBaseUrl())) {

                                CoreUtils.logDebug(TAG, "Session is " + UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.BASKET_SESSION_ID));

                                con.addRequestProperty("Content-Type", "application/json");
                                con.addRequestProperty("X-Bunny-Request-ID", UUID.randomUUID().toString());
                                con.addRequestProperty("X-Bunny-Session-ID", UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.BASKET_SESSION_ID));
                                con.addRequestProperty("X-Calling-Service", Keystore.getBunnyRonCallingService());
                                con.addRequestProperty("X-Calling-Method", Keystore.getBunnyRonCallingMethod());
                                con.addRequestProperty("X-Api-Key", Keystore.getBunnyApiKey());
                            } else {
                                con.addRequestProperty("content-Type", "application/x-www-form-urlencoded");
                                con.addRequestProperty("accept-Encoding", "gzip");
                            }


                            OutputStream os = con.getOutputStream();
                            BufferedWriter writer = new BufferedWriter(
                                    new OutputStreamWriter(os, "UTF-8"));
                            // If both postParams and body are null, an empty body is sent.
                            if (this.postParams != null)
                                writer.write(buildQueryString(this.postParams));
                            else if (body != null)
                                writer.write(body);
                            writer.flush();
                            writer.close();
                            os.close();
                            con.connect();


                            statusCode = con.getResponseCode();

                            // Bunny requests are sent again when the gateway times out
                            if (requLink.contains(Keystore.getBunnyBaseUrl())) {


                                CoreUtils.logDebug(TAG, "status code is " + statusCode + "for link " + this.url);

                                // A 504 or a code of 0 leads to at most two further attempts, so
                                // there are no more than three POSTs in total. For example, 504
                                // then 504 then 200 stops after the second retry with 200. The old
                                // connection is disconnected only when reopenConnection returned a
                                // new object.
                                if (statusCode == 504 || statusCode == 0) {
                                    for (int i = 0; i < 2; i++) {
                                        HttpURLConnection previous = con;
                                        con = reopenConnection(con);
                                        if (con != previous)
                                            previous.disconnect();
                                        statusCode = con.getResponseCode();
                                        CoreUtils.logDebug(TAG, "status code is after reopenConnection" + statusCode + "for link " + this.url);
                                        if (statusCode != 504 && statusCode != 0)
                                            break;

                                    }

                                }

                            }

                            break;
                        }

                        // GET sends no body and no extra headers, and it does not ask for gzip.
                        case GET: {
                            con.setRequestMethod("GET");
                            con.connect();

                            statusCode = con.getResponseCode();
                            break;
                        }

                        // PUT always sends a JSON content type and writes only body; postParams is
                        // ignored here.
                        default://PUT
                        {
                            con.setRequestMethod("PUT");
                            con.addRequestProperty("content-Type", "application/json");

                            OutputStream os = con.getOutputStream();
                            BufferedWriter writer = new BufferedWriter(
                                    new OutputStreamWriter(os, "UTF-8"));
                            if (body != null)
                                writer.write(body);
                            writer.flush();
                            writer.close();
                            os.close();
                            con.connect();


                            statusCode = con.getResponseCode();
                            break;
                        }
                    }

                    CoreUtils.logDebug(TAG, "status code is after connect is " + statusCode);


                    // Any status other than 200, including 201 or 204, sets errorCode 4, but the
                    // body is still read.
                    if (statusCode != HttpURLConnection.HTTP_OK)
                        errorCode = 4;
                    else
                        errorCode = 0;


                    BufferedReader br = null;
                    String output;
                    StringBuilder dataJasonString = new StringBuilder();
                    try {
                        if (statusCode != HttpURLConnection.HTTP_OK)
                            br = new BufferedReader(new InputStreamReader((unzipIfNeeded(con, con.getErrorStream()))));
                        else {
                            InputStream siStr = unzipIfNeeded(con, con.getInputStream());
                            // No charset is given, so bytes are decoded with the platform default
                            // charset.
                            br = new BufferedReader(new InputStreamReader((siStr)));
                        }

                        // Lines are joined with no separator, so "a\nb" becomes "ab".
                        while ((output = br.readLine()) != null)
                            dataJasonString.append(output);
                    } finally {
                        if (br != null)
                            br.close();
                        con.disconnect();
                    }


                    // Gson parses "" to JsonNull, which would set errorCode 4. Replacing an empty
                    // body with "{}" gives an empty object instead, and the errorCode from the
                    // status check is kept.
                    if ("".equals(dataJasonString.toString()))
                        dataJasonString.append("{}");

                    // Malformed JSON throws here; the outer catch then sets errorCode 3, replacing
                    // any 4 set above.
                    responseJson = new JsonParser().parse(dataJasonString.toString());

                    if (responseJson == null || responseJson.isJsonNull()) {
                        errorCode = 4;
                    } else {
                        CoreUtils.logDebug(TAG, "dataFromServer " + responseJson.toString());
                    }

                    // Runs even after a non-200 status, and it can overwrite errorCode with 18 to
                    // 23.
                    mapStatusCode();//status : xxx

                } else
                    onOffline();
            } else {
                errorCode = 3;
            }

            if (errorCode == 0)
            {
                // onSuccess is timed on its own because the subclasses parse the response inside
                // it.
                Long startTime2 = System.currentTimeMillis();
                onSuccess();
                Long stopTime2 = System.currentTimeMillis();

                CoreUtils.logDebug(TAG,"Parsing Time " + this.getClass().getSimpleName() + " " + (stopTime2-startTime2));
            }
            else {
                CoreUtils.logDebug(TAG, "erroc code !!!! is " + errorCode);
                onFailure();
            }

        } catch (Exception e) {

            e.printStackTrace();
            // This also catches exceptions thrown from a subclass's onSuccess or onFailure, so a
            // throwing onSuccess is followed by onFailure with errorCode 3.
            errorCode = 3;

            onFailure();


        } finally {
            finished = true;
            running = false;

            // Removal happens on the worker thread after the callbacks have returned.
            downloadManager.remove(this);

        }


    }

    /**
     * fetchUrlContent returns null on any failure inside it, so a failed request or an empty body
     * both end with errorCode 4. Only exceptions from closing the reader or from the callbacks
     * reach the catch and set 3.
     */
    private void fetchPriceAtStore() {

        try {

            String innerContent = fetchUrlContent(this.url);
            CoreUtils.logDebug("TESTTESTTEST","content is "+innerContent);
            this.rawData = innerContent;


            if (this.rawData != null && !this.rawData.isEmpty()) {

                this.errorCode = 0;
            } else
                this.errorCode = 4;

            if (this.errorCode == 0) {
                onSuccess();
            } else {
                CoreUtils.logDebug(TAG, "erroc code !!!! is " + errorCode);
                onFailure();
            }

        } catch (Exception e) {

            this.errorCode = 3;
            // onFailure runs before the exception is logged. If the exception came from onFailure
            // itself, it is called a second time here.
            onFailure();
            CoreUtils.logDebug("ARTICLE_PRICE_STORE", "Exception!!!" + e.getMessage());
            e.printStackTrace();
        } finally {
            finished = true;
            running = false;
            downloadManager.remove(this);

        }

    }


    /**
     * Works the same way as fetchPriceAtStore and differs only in its log tag.
     */
    private void fetchMVideo() {

        try {

            String innerContent = fetchUrlContent(this.url);
            CoreUtils.logDebug("MVideo","content is "+innerContent);
            this.rawData = innerContent;


            if (this.rawData != null && !this.rawData.isEmpty()) {

                this.errorCode = 0;
            } else
                this.errorCode = 4;

            if (this.errorCode == 0) {
                onSuccess();
            } else {
                CoreUtils.logDebug(TAG, "erroc code !!!! is " + errorCode);
                onFailure();
            }

        } catch (Exception e) {

            this.errorCode = 3;
            onFailure();
            CoreUtils.logDebug("ARTICLE_PRICE_STORE", "Exception!!!" + e.getMessage());
            e.printStackTrace();
        } finally {
            finished = true;
            running = false;
            downloadManager.remove(this);

        }

    }


    /**
     * Plain GET over HTTP or HTTPS. Each line keeps a trailing
     * newline: lines "a" and "b" come back as "a\nb\n". Any exception inside returns null, and
     * only closing the reader can throw IOException out.
     */
    private String fetchUrlContent(String originalUrl) throws IOException {


        // result stays null unless the whole read succeeds.
        String result = null;
        StringBuilder sb = null;
        HttpURLConnection con = null;
        BufferedReader br = null;

        try {

            URL url = new URL(originalUrl);
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            con.setConnectTimeout(60 * 1000);
            con.setReadTimeout(60 * 1000);

            // older Android versions need TLS 1.1/1.2 enabled explicitly
            if( Build.VERSION.SDK_INT <= 20 && con instanceof HttpsURLConnection ) {
                ((HttpsURLConnection) con).setSSLSocketFactory(new TlsSocketFactory());
            }
            con.connect();
            // The status is not checked here: for 4xx and 5xx responses getInputStream throws, and
            // the catch below returns null.
            br = new BufferedReader(new InputStreamReader((con.getInputStream())));
            String output;
            sb = new StringBuilder();
            while ((output = br.readLine()) != null)
                sb.append(output + "\n");

            // Reached only when reading succeeds; on the exception path the reader is still closed
            // by finally.
            con.disconnect();


            result = sb.toString();

        } catch (Exception e) {
            CoreUtils.logDebug("TESTTESTTEST","Exception !! "+e.getLocalizedMessage());
            return null;
        } finally {
            if (br != null)
                br.close();
        }

        return result;
    }


    /**
     * Delegates to the default TLS context's factory and only changes the sockets it creates: each
     * SSLSocket gets TLSv1.1 and TLSv1.2 enabled. Cipher suite lists pass through unchanged. As an
     * inner class, it needs an enclosing operation instance.
     */
    public class TlsSocketFactory extends SSLSocketFactory {
        private SSLSocketFactory delegate;

        public TlsSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
            SSLContext context = SSLContext.getInstance("TLS");
            // Passing nulls makes the context use the default key managers, trust managers and
            // random source.
            context.init(null, null, null);
            delegate = context.getSocketFactory();
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return delegate.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return delegate.getSupportedCipherSuites();
        }

        @Override
        public Socket createSocket() throws IOException {
            // The unconnected socket gets its protocols set now, before it is connected later.
            return enableTls(delegate.createSocket());
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            return enableTls(delegate.createSocket(s, host, port, autoClose));
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
            return enableTls(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
            return enableTls(delegate.createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return enableTls(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return enableTls(delegate.createSocket(address, port, localAddress, localPort));
        }

        /**
         * setEnabledProtocols replaces the whole enabled list, so only these two protocols remain
         * enabled. Sockets that are not SSLSocket are returned unchanged.
         */
        private Socket enableTls(Socket socket) {
            if (socket != null && (socket instanceof SSLSocket)) {
                ((SSLSocket) socket).setEnabledProtocols(new String[]{"TLSv1.1", "TLSv1.2"});
            }
            return socket;
        }
    }

    /**
     * Builds a fresh POST to this.url, with a new request id, and sends the same body selection as
     * execute. Bunny headers are added only for Bunny URLs, and no form or gzip headers are added.
     * If creating the URL or opening the connection throws, the passed connection is returned, and
     * execute then reads its earlier response code again. If a later step throws, the new
     * connection is returned unsent.
     */
    private HttpURLConnection reopenConnection(HttpURLConnection con) {

        HttpURLConnection reopenConnection = con;

        URL url;
        try {
            url = new URL(this.url);
            reopenConnection = (HttpURLConnection) url.openConnection();
            reopenConnection.setConnectTimeout(60 * 1000);
            reopenConnection.setReadTimeout(60 * 1000);
            reopenConnection.setRequestMethod("POST");
            reopenConnection.setDoOutput(true);


            String requLink = this.url;

            if (requLink.contains(Keystore.getBunnyBaseUrl())) {

                CoreUtils.logDebug(TAG, "Session is " + UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.BASKET_SESSION_ID));

                reopenConnection.addRequestProperty("Content-Type", "application/json");
                reopenConnection.addRequestProperty("X-Bunny-Request-ID", UUID.randomUUID().toString());
                reopenConnection.addRequestProperty("X-Bunny-Session-ID", UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.BASKET_SESSION_ID));
                reopenConnection.addRequestProperty("X-Calling-Service", Keystore.getBunnyRonCallingService());
                reopenConnection.addRequestProperty("X-Calling-Method", Keystore.getBunnyRonCallingMethod());
                reopenConnection.addRequestProperty("X-Api-Key", Keystore.getBunnyApiKey());
            }

            OutputStream os = reopenConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            if (this.postParams != null)
                writer.write(buildQueryString(this.postParams));
            else if (body != null)
                writer.write(body);
            writer.flush();
            writer.close();
            os.close();
            reopenConnection.connect();


        } catch (IOException e1) {
            e1.printStackTrace();
        }

        return reopenConnection;
    }

    private InputStream unzipIfNeeded(HttpURLConnection con, InputStream in) throws IOException {
        // Content-Encoding is compared case-insensitively, and a null stream stays null.
        if (in != null && "gzip".equalsIgnoreCase(con.getContentEncoding()))
            return new GZIPInputStream(in);
        return in;
    }

    /**
     * Joins URL-encoded key=value pairs with "&": {"a":"x y"} becomes "a=x+y", and an empty map
     * gives "". Pair order follows HashMap iteration, which is unspecified, and a null key or
     * value makes URLEncoder throw.
     */
    private String buildQueryString(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder queryString = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first)
                first = false;
            else
                queryString.append("&");
            queryString.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            queryString.append("=");
            queryString.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return queryString.toString();
    }

    private void mapStatusCode() {
        // Only a JSON object with a primitive "status" is examined. Bunny URLs and the exact,
        // case-sensitive strings "ok" and "Success" are skipped.
        if (responseJson.isJsonObject()) {
            JsonObject json = responseJson.getAsJsonObject();

            JsonElement statusObject = json.get("status");

            CoreUtils.logDebug(TAG, "status Element is " + statusObject);

            if (statusObject != null && !statusObject.isJsonNull())
                if (statusObject.isJsonPrimitive()) {
                    if (!((statusObject.getAsString()).equals("ok")) && !((statusObject.getAsString()).equals("Success")) && !url.contains(Keystore.getBunnyBaseUrl())) {
                        // Statuses 100 to 105 map to errorCode 18 to 23, so 102 gives 20. Other
                        // integers leave errorCode as it was. A non-numeric string throws
                        // NumberFormatException, which execute turns into 3.
                        switch (json.get("status").getAsInt()) {
                            case 100:
                                errorCode = 18;
                                break;
                            case 101:
                                errorCode = 19;
                                break;
                            case 102:
                                errorCode = 20;
                                break;
                            case 103:
                                errorCode = 21;
                                break;
                            case 104:
                                errorCode = 22;
                                break;
                            case 105:
                                errorCode = 23;
                                break;
                            default:
                                break;
                        }
                    }
                }
        }
    }

    private void reportAnalytics() {

        // Each call overwrites endTime, so a second report measures from the same startTime.
        endTime = System.currentTimeMillis();
        CoreUtils.logDebug(TAG, "time executing " + this.getClass().getSimpleName() + " " + (endTime - startTime));

        /*
         * For Bunny requests the last part of the url is used as the timing name,
         * otherwise the operation's class name.
         */
        String requestType =
                url != null && url.contains(Keystore.getBunnyBaseUrl()) ?
                        url.substring(url.lastIndexOf('/') + 1) :
                        this.getClass().getSimpleName();
        // The screen name is the class name of the current fragment, or "Undefined" when there is
        // no activity instance or fragment.
        Fragment fragment = NavigationActivity.getInstance() != null ? NavigationActivity.getInstance().getCurrentFragment() : null;
        AnalyticsHelper.trackTiming(NavigationActivity.getInstance() != null && fragment != null ? fragment.getClass().getSimpleName() : "Undefined",
                endTime - startTime, requestType, "");
    }

    /**
     * Any value other than GET or POST falls into the default branch of execute, which sends a
     * PUT.
     */
    public enum RequestType {GET, POST, PUT};
}
