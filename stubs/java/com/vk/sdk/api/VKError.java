// Stand-in for the old VK SDK's VKError (codes as in the SDK).
package com.vk.sdk.api;

public class VKError {
    public static final int VK_CANCELED = -102;
    public static final int VK_REQUEST_HTTP_FAILED = -105;

    public int errorCode;
    public String errorMessage;
    public VKError apiError;

    public VKError(int errorCode) {
        this.errorCode = errorCode;
    }
}
