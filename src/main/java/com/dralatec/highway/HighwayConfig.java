/*
 * Holds the server's base URL for every request; getFullUrl is its only reader.
 */
package com.dralatec.highway;

/**
 * Where the server is. The app sets its base URL.
 */
public class HighwayConfig {
    /* singleton instance */
    private static HighwayConfig sInstance = null;

    public static synchronized HighwayConfig getInstance() {
        if (sInstance == null) {
            sInstance = new HighwayConfig();
        }
        return sInstance;
    }

    private String mBaseUrl = null;

    /**
     * Sets the server's base URL, ending with a slash, for example "http://host:port/".
     */
    public void setBaseUrl(String baseUrl) {
        mBaseUrl = baseUrl;
    }

    /**
     * @return the server's base URL followed by relUrl
     */
    public String getFullUrl(String relUrl) {
        return mBaseUrl + relUrl;
    }
}
