package sdk.requests;

/** A chat request that failed; the message goes to the request's handler. */
public class RequestException extends Exception {

    public RequestException(String message) {
        super(message);
    }
}
