package sdk.handler;

import java.io.Serializable;

/**
 * Handler for the result
 */
public interface AHandler<T> extends Serializable {

    /**
     * Extends Serializable, so implementations must hold only serializable state to be serialized.
     */
    void onSuccess(T t);

    void onError(String s);

}
