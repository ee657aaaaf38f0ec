/*
 * Builds and sends requests to the server. Every request starts from generateDefaultHighwayJSON,
 * which puts the UID under "uid". postCustomRequest lets the requester add its own keys on the
 * calling thread, then posts on a new thread and reports through the requester's callbacks.
 * changeOldDataOnEvent lays the same default data over a cached event's "postData", so the event
 * goes out under the current UID.
 */
package com.dralatec.highway;

import android.os.AsyncTask;

import com.dralatec.DralatecUtils;
import com.dralatec.highway.net.NetUtils;

import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers for the requests to the server.
 */
public class HighwayUtils {
    //tag for debug
    private static final String TAG = "DRALATEC HighwayUtils";

    private static final String UID_JSON = "uid";
    private static final String POST_DATA_JSON = "postData";

    /**
     * A request to the server that adds its own data to the default post data.
     */
    public interface ICustomRequestRequester {
        void onSuccess(JSONObject responseJSON);

        void onFail(String message, HttpResponse response);

        void addCustomJSONData(JSONObject postData) throws JSONException;
    }

    /**
     * Runs the task on the thread pool, so that tasks run side by side.
     */
    public static void asyncTaskExecute(AsyncTask<Object, ?, ?> task, Object... params) {
        // AsyncTask's default executor runs tasks one at a time; this executor lets them overlap.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    /**
     * Builds the data every request starts from.
     * @return the data, or null when it can't be built
     */
    public static JSONObject generateDefaultHighwayJSON() {
        JSONObject postData = new JSONObject();
        try {
            // The UID is read when the data is built; with no UID, put with null leaves "uid" out.
            postData.put(UID_JSON, DralatecHighway.getInstance().getDralatecUID());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't build default data: " + e.getLocalizedMessage());
            return null;
        }
        return postData;
    }

    /**
     * Puts fresh default data over the "postData" of a cached event, so that an event cached
     * before the UID came goes out with the current one.
     */
    public static void changeOldDataOnEvent(JSONObject eventJSON) {
        JSONObject defaultData = generateDefaultHighwayJSON();
        // Changes the event in place: default keys overwrite and other keys stay. For example,
        // {"postData":{"name":"bought"}} with UID "device-1" becomes
        // {"postData":{"name":"bought","uid":"device-1"}}.
        JSONObject postData = eventJSON.optJSONObject(POST_DATA_JSON);
        // When there is no default data or no "postData" object, the event is left untouched.
        if (defaultData == null || postData == null) {
            return;
        }

        try {
            Iterator<String> keysIter = defaultData.keys();
            while (keysIter.hasNext()) {
                String key = keysIter.next();
                postData.put(key, defaultData.get(key));
            }
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't change data on event: " + e.getLocalizedMessage());
        }
    }

    /**
     * Posts the default data with the requester's own keys to relUrl, off the calling thread.
     * The requester hears onSuccess with the response body on status 200, else onFail.
     */
    public static void postCustomRequest(final String relUrl, final ICustomRequestRequester requester) {
        // The data is built before the thread starts, so the request carries the UID that is
        // current at the time of the call.
        final JSONObject postData = generateDefaultHighwayJSON();
        if (postData == null) {
            // Early failures like this one call onFail on the caller's thread with a null
            // response; all later callbacks run on the new thread.
            requester.onFail("Couldn't build default data", null);
            return;
        }

        try {
            requester.addCustomJSONData(postData);
        } catch (JSONException e) {
            requester.onFail("Couldn't add custom data: " + e.getLocalizedMessage(), null);
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpResponse response = null;
                try {
                    response = NetUtils.post(postData, HighwayConfig.getInstance().getFullUrl(relUrl));
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        // A 200 whose body isn't a JSON object throws here and is reported through
                        // onFail, with the response attached.
                        requester.onSuccess(new JSONObject(EntityUtils.toString(response.getEntity())));
                    } else {
                        requester.onFail("Got status code " + response.getStatusLine().getStatusCode(), response);
                    }
                } catch (Exception e) {
                    // response stays null when post itself threw, for example when the connection
                    // was refused.
                    requester.onFail(e.toString(), response);
                }
            }
        }).start();
    }
}
