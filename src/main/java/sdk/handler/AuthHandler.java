package sdk.handler;

/** Handler of a chat session start: onAuthenticated(token) when the visitor is authenticated, onError(error) when not. */
public interface AuthHandler {

    void onAuthenticated(String token);

    void onError(String error);
}
