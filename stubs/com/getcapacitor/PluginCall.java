/*
 * Stand-in for Capacitor's PluginCall (Capacitor is the host, not served as a build here): one
 * call from the page, its JSON data, and the way back to the caller.
 */
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Typed getters read the call's JSON data and give the default, or null, when a key is missing or
 * holds another type. Resolve and reject pass the outcome to the page's Answer, and resolve never
 * passes null.
 */
public class PluginCall {
    /** Where the answer goes: the page's side of the call. */
    public interface Answer {
        void resolve(JSObject data);

        void reject(String message, String code, JSObject data);
    }

    private final JSObject data;
    private final Answer answer;

    public PluginCall(JSObject data, Answer answer) {
        this.data = data == null ? new JSObject() : data;
        this.answer = answer;
    }

    public JSObject getData() { return data; }

    public String getString(String name) { return getString(name, null); }

    public String getString(String name, String defaultValue) {
        Object v = data.opt(name);
        return v instanceof String ? (String) v : defaultValue;
    }

    public Integer getInt(String name) { return getInt(name, null); }

    public Integer getInt(String name, Integer defaultValue) {
        Object v = data.opt(name);
        return v instanceof Integer ? (Integer) v : defaultValue;
    }

    public Float getFloat(String name) { return getFloat(name, null); }

    public Float getFloat(String name, Float defaultValue) {
        Object v = data.opt(name);
        return v instanceof Number ? (Float) ((Number) v).floatValue() : defaultValue;
    }

    public Double getDouble(String name) {
        Object v = data.opt(name);
        return v instanceof Number ? (Double) ((Number) v).doubleValue() : null;
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object v = data.opt(name);
        return v instanceof Boolean ? (Boolean) v : defaultValue;
    }

    public JSArray getArray(String name) { return getArray(name, null); }

    public JSArray getArray(String name, JSArray defaultValue) {
        Object v = data.opt(name);
        if (!(v instanceof JSONArray)) return defaultValue;
        try { return new JSArray(v.toString()); } catch (JSONException e) { return defaultValue; }
    }

    public void resolve() { answer.resolve(new JSObject()); }

    public void resolve(JSObject data) { answer.resolve(data == null ? new JSObject() : data); }

    public void reject(String msg) { reject(msg, null, null); }

    public void reject(String msg, String code) { reject(msg, code, null); }

    public void reject(String msg, String code, JSObject data) { answer.reject(msg, code, data); }
}
