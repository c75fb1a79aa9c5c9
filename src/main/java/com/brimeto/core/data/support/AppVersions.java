package com.brimeto.core.data.support;

/** Current and minimal supported versions of the app, each with its message. */
public class AppVersions {

    public static class Version {
        public String version;
        public String text;
    }

    public Version actualVersion;
    public Version minimalVersion;
}
