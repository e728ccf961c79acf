/*
 * Stand-in for Capacitor's JSObject (Capacitor's Android bridge is the host and is not served as a
 * build here): a JSONObject whose put never throws.
 */
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
    public JSObject() { super(); }

    public JSObject(String json) throws JSONException { super(json); }

    @Override public JSObject put(String key, boolean value) { return putSafe(key, value); }

    @Override public JSObject put(String key, int value) { return putSafe(key, value); }

    @Override public JSObject put(String key, long value) { return putSafe(key, value); }

    @Override public JSObject put(String key, double value) { return putSafe(key, value); }

    @Override public JSObject put(String key, Object value) { return putSafe(key, value); }

    public JSObject put(String key, String value) { return putSafe(key, value); }

    private JSObject putSafe(String key, Object value) {
        try { super.put(key, value); } catch (JSONException ignored) {}
        return this;
    }
}
