package com.taldatia.instadownloader.all.videodownloader.fetchmainpac;

import java.util.HashMap;
import java.util.Map;

/**
 * What to download (url) and where to write it (file, a full path).
 */
public class Request {
    private final String url;
    private final String file;
    private final Map<String, String> headers = new HashMap<>();
    private Priority priority = Priority.NORMAL;
    private NetworkType networkType = NetworkType.ALL;

    public Request(String url, String file) {
        this.url = url;
        this.file = file;
    }

    /** The same url and file always give the same id, which the Download of this request carries. */
    public int getId() {
        return 31 * url.hashCode() + file.hashCode();
    }

    public String getUrl() {
        return url;
    }

    public String getFile() {
        return file;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void addHeader(String key, String value) {
        headers.put(key, value);
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    public void setNetworkType(NetworkType networkType) {
        this.networkType = networkType;
    }
}
