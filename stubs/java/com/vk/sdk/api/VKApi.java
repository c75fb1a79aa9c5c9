// Stand-in for the old VK SDK's VKApi: the wall and users method groups.
package com.vk.sdk.api;

public class VKApi {
    public static Wall wall() {
        return new Wall();
    }

    public static Users users() {
        return new Users();
    }

    public static class Wall {
        public VKRequest post(VKParameters parameters) {
            return new VKRequest("wall.post", parameters);
        }
    }

    public static class Users {
        public VKRequest get(VKParameters parameters) {
            return new VKRequest("users.get", parameters);
        }
    }
}
