package sdk.handler;

/** Handler of a chat session start: a(token) when the visitor is authenticated, b(error) when not. */
public interface b {

    void a(String token);

    void b(String error);
}
