package sdk.handler;

/**
 * Handler for the error message
 */
public interface ErrorHandler {
    /**
     * The error arrives as text only, with no exception or code.
     */
    void onError(String error);
}
