/*
 * Long-polls a URL with repeated GET requests until stop is called or the server answers with the
 * status message Gone. Each OK response body goes to a shared ResponseParser, which dispatches
 * events to the handler. Any other status message simply starts the next request.
 */
package sdk.polling;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.thrift.TException;

import sdk.handler.EventHandler;

public class PollingClient {

    /**
     * volatile so that a stop call from another thread is seen by the loop in poll. It takes
     * effect only after the current request returns.
     */
    private volatile boolean running;


    HttpURLConnection connection;

    private ResponseParser parser = new ResponseParser();

    public void poll(String url, EventHandler handler) throws IOException {

        running = true;

        while (running) {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            // Each request may wait up to 70 seconds to connect and 70 seconds to read. A timeout
            // raises an IOException that ends poll.
            connection.setConnectTimeout(70000);
            connection.setReadTimeout(70000);


            String code = connection.getResponseMessage();
            Log.d("polling", "response code " + connection.getResponseCode() + ", " + code);


            // This compares the reason phrase, not the numeric code. A TException from the parser
            // is logged and polling continues.
            if ("OK".equals(code)) {
                InputStream in = connection.getInputStream();
                try {
                    parser.parse(in, handler);
                } catch (TException e) {
                    Log.d("polling", "parser exception");
                    e.printStackTrace();
                } finally {
                    in.close();
                    connection.disconnect();
                }
            } else if ("Gone".equals(code)) {
                break;
            }
        }

    }

    public void stop() {
        running = false;
    }


}
