package sdk.handler;

/**
 * Handler for closed session
 */
public interface ClosedHandler extends ErrorHandler {
    /**
     * Implementers must also provide onError from ErrorHandler.
     */
    void onClosed(String error);
}
