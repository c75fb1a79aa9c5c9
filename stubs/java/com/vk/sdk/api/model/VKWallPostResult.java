// Stand-in for the old VK SDK's VKWallPostResult: the model of a wall.post answer.
package com.vk.sdk.api.model;

public class VKWallPostResult {
    public int post_id;
}
