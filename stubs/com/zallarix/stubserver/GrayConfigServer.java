/*
 * Stand-in for the monitor's gray-config server (the APM config service at
 * <gray_config_host_address>/api/DYMonitorApi/issueProfile), which cannot be had here. It joins the
 * StubServer on 127.0.0.1: it keeps a monitor profile per game and answers a request (a JSON body
 * with game_id, zm_id and device fields) with that game's profile as
 * {"Result":1,"RetValue":{"ConfigJson":{...}}}, or {"Result":0,...} for a game it has no profile for.
 */
package com.zallarix.stubserver;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class GrayConfigServer {
    public static final String PATH = "/api/DYMonitorApi/issueProfile";

    private final Map<String, String> profiles = new ConcurrentHashMap<String, String>();

    /** Serves the path on server; the server's base URL without its last "/" is then the gray address. */
    public GrayConfigServer register(StubServer server) {
        server.on(PATH, r -> StubServer.Response.json(answer(r.bodyText())));
        return this;
    }

    /** Sets the monitor config (a JSON object) the server gives out for a game. */
    public void putProfile(int gameId, String configJson) {
        profiles.put(String.valueOf(gameId), configJson);
    }

    /** The answer, on one line, as the monitor reads only the first line. */
    String answer(String body) {
        try {
            JSONObject request = new JSONObject(body);
            String profile = profiles.get(request.optString("game_id"));
            JSONObject answer = new JSONObject();
            if (profile == null) {
                answer.put("Result", 0);
                answer.put("Message", "no profile for game " + request.optString("game_id"));
                return answer.toString();
            }
            JSONObject retValue = new JSONObject();
            retValue.put("ConfigJson", new JSONObject(profile));
            answer.put("Result", 1);
            answer.put("RetValue", retValue);
            return answer.toString();
        } catch (JSONException e) {
            return "{\"Result\":0,\"Message\":\"bad request\"}";
        }
    }
}
