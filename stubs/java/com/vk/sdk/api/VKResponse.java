// Stand-in for the old VK SDK's VKResponse: the answer's JSON.
package com.vk.sdk.api;

import org.json.JSONObject;

public class VKResponse {
    public JSONObject json;
}
