/*
 * A stand-in for the state server, for the example and the tests only. It keeps in memory, for
 * each UID (the "uid" of the posted data), the state of the app's components and the events it
 * got, and serves the paths that the library posts to on 127.0.0.1.
 */
package com.dralatec.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StateServer {
    private final List<String> mComponentNames;
    private final Map<String, JSONObject> mStates = new HashMap<String, JSONObject>();
    private final Map<String, List<JSONObject>> mEvents = new HashMap<String, List<JSONObject>>();
    private HttpServer mServer;

    /**
     * @param componentNames the names of the app's components
     */
    public StateServer(String... componentNames) {
        mComponentNames = Arrays.asList(componentNames);
    }

    public void start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    /** @return a copy of the state stored for uid */
    public synchronized JSONObject getState(String uid) throws JSONException {
        return new JSONObject(stateOf(uid).toString());
    }

    /** Sets the state stored for uid, as another device would. */
    public synchronized void setState(String uid, JSONObject state) throws JSONException {
        mStates.put(uid, new JSONObject(state.toString()));
    }

    /** @return the events, {"name", "extra"}, that uid sent, oldest first */
    public synchronized List<JSONObject> getEvents(String uid) {
        return new ArrayList<JSONObject>(eventsOf(uid));
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer = new JSONObject();
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String uid = body.optString("uid", null);
            if (uid == null) {
                status = 400;
            } else {
                status = serve(exchange.getRequestURI().getPath(), uid, body, answer);
            }
        } catch (JSONException e) {
            status = 400;
        }

        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized int serve(String path, String uid, JSONObject body, JSONObject answer) throws JSONException {
        JSONObject state = stateOf(uid);
        switch (path) {
            case "/hotlanes/state/connect":
                JSONArray needed = new JSONArray();
                for (String name : mComponentNames) {
                    if (!state.has(name)) {
                        needed.put(name);
                    }
                }
                answer.put("state", state);
                answer.put("needed", needed);
                return 200;
            case "/hotlanes/state/send":
                putComponents(body, state);
                return 200;
            case "/hotlanes/state/live":
                recordEvent(uid, body);
                JSONObject extra = body.optJSONObject("extra");
                if (extra != null) {
                    putComponents(extra, state);
                }
                return 200;
            case "/hotlanes/event":
                recordEvent(uid, body);
                return 200;
            default:
                return 404;
        }
    }

    private void putComponents(JSONObject from, JSONObject state) throws JSONException {
        for (String name : mComponentNames) {
            if (from.has(name)) {
                state.put(name, from.get(name));
            }
        }
    }

    private void recordEvent(String uid, JSONObject body) throws JSONException {
        JSONObject event = new JSONObject();
        event.put("name", body.optString("name"));
        event.put("extra", body.optJSONObject("extra"));
        eventsOf(uid).add(event);
    }

    private JSONObject stateOf(String uid) {
        if (!mStates.containsKey(uid)) {
            mStates.put(uid, new JSONObject());
        }
        return mStates.get(uid);
    }

    private List<JSONObject> eventsOf(String uid) {
        if (!mEvents.containsKey(uid)) {
            mEvents.put(uid, new ArrayList<JSONObject>());
        }
        return mEvents.get(uid);
    }
}
