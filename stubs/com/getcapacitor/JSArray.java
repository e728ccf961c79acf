/* Stand-in for Capacitor's JSArray (Capacitor is the host, not served as a build here). */
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;

public class JSArray extends JSONArray {
    public JSArray() { super(); }

    public JSArray(String json) throws JSONException { super(json); }
}
