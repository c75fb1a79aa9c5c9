// Stand-in for the old VK SDK's VKScope (com.vk:androidsdk 1.x API, not served in this form): permission names.
package com.vk.sdk;

public class VKScope {
    public static final String FRIENDS = "friends";
    public static final String PHOTOS = "photos";
    public static final String WALL = "wall";
}
