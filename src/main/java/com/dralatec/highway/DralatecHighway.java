/*
 * Lazily created singleton holding what the rest of the library reads: the application Context,
 * which storage and the network check depend on, and the UID with its type and social flag.
 * generateDefaultHighwayJSON reads the UID into every request. sendEvent goes through
 * HighwayUtils.postCustomRequest, so the event is posted from a background thread and its outcome
 * is only logged, never retried.
 */
package com.dralatec.highway;

import android.content.Context;

import com.dralatec.DralatecUtils;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's connection to the server: it keeps the app's Context and the UID the app
 * connected with, and sends events to the server.
 */
public class DralatecHighway {
    //tag for debug
    private static final String TAG = "DRALATEC DralatecHighway";

    private static final String EVENT_REL_URL = "hotlanes/event";

    /* singleton instance */
    private static DralatecHighway sInstance = null;

    /**
     * Synchronized so that two threads asking for the first time get the same instance.
     */
    public static synchronized DralatecHighway getInstance() {
        if (sInstance == null) {
            sInstance = new DralatecHighway();
        }
        return sInstance;
    }

    private Context mContext = null;
    private String mDralatecUID = null;
    private HighwayUidType mUIDType = null;
    private boolean mSocialConnect = false;

    /**
     * Keeps the application Context, on which the library stores its data and checks the network.
     */
    public void initialize(Context context) {
        // The application Context outlives any Activity, so holding it keeps no Activity alive; a
        // null argument throws here.
        mContext = context.getApplicationContext();
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Hands in the UID the app connected with.
     * @param uid the Dralatec UID
     * @param uidType whether it belongs to the device only or to a social account
     * @param socialConnect whether this connection came from a social login
     */
    public synchronized void setDralatecUID(String uid, HighwayUidType uidType, boolean socialConnect) {
        // All three are set together under the instance lock and read by synchronized getters, so
        // a reader never sees one call's UID with another call's type.
        mDralatecUID = uid;
        mUIDType = uidType;
        mSocialConnect = socialConnect;
    }

    public synchronized String getDralatecUID() {
        return mDralatecUID;
    }

    public synchronized HighwayUidType getUIDType() {
        return mUIDType;
    }

    public synchronized boolean isSocialConnect() {
        return mSocialConnect;
    }

    /**
     * Posts an event, its name and extra info over the default post data, to the server.
     */
    public void sendEvent(final String eventName, final JSONObject eventExtra) {
        HighwayUtils.postCustomRequest(EVENT_REL_URL, new HighwayUtils.ICustomRequestRequester() {
            @Override
            public void onSuccess(JSONObject responseJSON) {
                DralatecUtils.LogDebug(TAG, "Sent event: " + eventName);
            }

            @Override
            public void onFail(String message, HttpResponse response) {
                DralatecUtils.LogError(TAG, "Failed to send event " + eventName + ", reason: " + message);
            }

            @Override
            public void addCustomJSONData(JSONObject postData) throws JSONException {
                // A null eventExtra is dropped by put, so the request then has no "extra" key.
                postData.put("name", eventName);
                postData.put("extra", eventExtra);
            }
        });
    }
}
