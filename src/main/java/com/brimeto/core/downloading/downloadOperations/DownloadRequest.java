/*
 * Holds a name, URL and path for one download. Each setter returns this, so calls chain, as in new
 * DownloadRequest().setUrl(u).setPath(p). Fields never set read as null.
 */
package com.brimeto.core.downloading.downloadOperations;

public class DownloadRequest {

    private String name;
    private String url;
    private String path;


    public DownloadRequest setUrl(String url) {
        this.url = url;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public String getPath() {
        return path;
    }

    public DownloadRequest setPath(String path) {
        this.path = path;
        return this;
    }

    public String getName() {
        return name;
    }

    public DownloadRequest setName(String name) {
        this.name = name;
        return this;
    }
}
