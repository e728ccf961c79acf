package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;

/** SKELETON (to be filled by its owner). */
public class JSArray extends JSONArray {
    public JSArray() { super(); }
    public JSArray(String json) throws JSONException { super(json); }
}
