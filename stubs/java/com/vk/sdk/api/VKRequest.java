// Stand-in for the old VK SDK's VKRequest: a named API call; with no network every call ends in an HTTP-failed error.
package com.vk.sdk.api;

public class VKRequest {
    public abstract static class VKRequestListener {
        public void onComplete(VKResponse response) {
        }

        public void onError(VKError error) {
        }
    }

    public final String methodName;
    public final VKParameters parameters;
    private Class<?> modelClass;

    public VKRequest(String methodName, VKParameters parameters) {
        this.methodName = methodName;
        this.parameters = parameters;
    }

    public void setModelClass(Class<?> modelClass) {
        this.modelClass = modelClass;
    }

    public void executeWithListener(VKRequestListener listener) {
        VKError error = new VKError(VKError.VK_REQUEST_HTTP_FAILED);
        error.errorMessage = "No network for " + methodName;
        listener.onError(error);
    }
}
