/*
 * Keeps a first-in, first-out queue of JSON objects in KeyValueStorage. createCachedObject wraps
 * data with a random id, and putToCache stores the object and appends its id to the list. A reader
 * peeks with getNextCachedObject, handles the object, then drops it by id with removeFromCache.
 * Each method locks only its own instance, while instances built with the same name and prefix
 * share the same stored data.
 */
package com.dralatec.highway;

import android.text.TextUtils;

import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An ordered cache of JSON objects, kept through KeyValueStorage so that it survives a restart.
 * Each object is stored under the key prefix plus its id, and the ids, oldest first, under the
 * cache's name.
 */
public class CacheStorage {
    //tag for debug
    private static final String TAG = "DRALATEC CacheStorage";

    /**
     * These are the keys inside each cached object; HighwayUtils reads the same "postData" key.
     */
    private static final String ID_JSON = "id";
    private static final String POST_DATA_JSON = "postData";

    private final String mName;
    private final String mKeyPrefix;

    public CacheStorage(String name, String keyPrefix) {
        mName = name;
        mKeyPrefix = keyPrefix;
    }

    /**
     * Wraps postData as {"id": a new unique id, "postData": postData}.
     */
    public JSONObject createCachedObject(JSONObject postData) throws JSONException {
        JSONObject object = new JSONObject();
        object.put(ID_JSON, UUID.randomUUID().toString());
        object.put(POST_DATA_JSON, postData);
        return object;
    }

    public synchronized void putToCache(JSONObject object) {
        String id = object.optString(ID_JSON);
        // The object is written before its id is listed, so any id in the list has its object
        // stored first.
        KeyValueStorage.setValue(mKeyPrefix + id, object.toString());

        JSONArray ids = loadIds();
        // Appending keeps the oldest id first; putting the same object twice lists its id twice.
        ids.put(id);
        KeyValueStorage.setValue(mName, ids.toString());
    }

    /**
     * @return the oldest cached object, or null when there is none
     */
    public synchronized JSONObject getNextCachedObject() {
        JSONArray ids = loadIds();
        if (ids.length() == 0) {
            return null;
        }

        try {
            // Only the head is read and nothing is removed, so repeated calls return the same
            // object until removeFromCache drops it.
            return new JSONObject(KeyValueStorage.getValue(mKeyPrefix + ids.getString(0)));
        } catch (Exception e) {
            // A missing or unparsable object gives null, the same as an empty cache, while its id
            // stays in the list.
            DralatecUtils.LogError(TAG, "Unable to load cached object: " + e.getLocalizedMessage());
            return null;
        }
    }

    public synchronized void removeFromCache(JSONObject object) {
        String id = object.optString(ID_JSON);

        JSONArray ids = loadIds();
        // Removes only the first listed copy of the id; an id that isn't listed leaves the list
        // unchanged, but its object key is still deleted.
        for (int i = 0; i < ids.length(); i++) {
            if (id.equals(ids.optString(i))) {
                ids.remove(i);
                break;
            }
        }
        KeyValueStorage.setValue(mName, ids.toString());
        KeyValueStorage.deleteKeyValue(mKeyPrefix + id);
    }

    public synchronized boolean isEmpty() {
        return loadIds().length() == 0;
    }

    /**
     * Deletes every listed object and then the list, after which loadIds sees an empty cache.
     */
    public synchronized void purge() {
        JSONArray ids = loadIds();
        for (int i = 0; i < ids.length(); i++) {
            KeyValueStorage.deleteKeyValue(mKeyPrefix + ids.optString(i));
        }
        KeyValueStorage.deleteKeyValue(mName);
    }

    /**
     * @return whether the cache has nowhere to keep objects, before DralatecHighway is initialized
     */
    public boolean isDisabled() {
        return DralatecHighway.getInstance().getContext() == null;
    }

    private JSONArray loadIds() {
        String idsStr = KeyValueStorage.getValue(mName);
        // A missing list gives an empty array. A list that fails to parse is logged and treated as
        // empty, so the next putToCache writes a list holding only the new id.
        if (!TextUtils.isEmpty(idsStr)) {
            try {
                return new JSONArray(idsStr);
            } catch (JSONException e) {
                DralatecUtils.LogError(TAG, "Unable to load cache " + mName + ": " + e.getLocalizedMessage());
            }
        }
        return new JSONArray();
    }
}
