package sdk.handler;

import java.io.Serializable;

/**
 * Handler for the result
 */
public interface AHandler<T> extends Serializable {

    /**
     * Extends Serializable, so implementations must hold only serializable state to be serialized.
     */
    void a(T t);

    void a(String s);

}
