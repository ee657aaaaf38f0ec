/*
 * Sends one JSON body by HTTP POST and returns the raw response.
 */
package com.dralatec.highway.net;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * Network helpers.
 */
public class NetUtils {
    /**
     * Posts the JSON as a UTF-8 body of type application/json.
     * @return the server's response
     */
    public static HttpResponse post(JSONObject postData, String url) throws IOException {
        // The encoding is named explicitly so that non-ASCII text is sent as UTF-8.
        StringEntity entity = new StringEntity(postData.toString(), "UTF-8");
        entity.setContentType("application/json");

        HttpPost httpPost = new HttpPost(url);
        httpPost.setEntity(entity);

        // A new client is made for each call. Any status code comes back as a response, and only
        // transport failures throw IOException.
        return new DefaultHttpClient().execute(httpPost);
    }
}
