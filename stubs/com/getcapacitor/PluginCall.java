package com.getcapacitor;

/** SKELETON (to be filled by its owner). */
public class PluginCall {
    public JSObject getData() { throw new UnsupportedOperationException("TODO"); }
    public String getString(String name) { throw new UnsupportedOperationException("TODO"); }
    public String getString(String name, String defaultValue) { throw new UnsupportedOperationException("TODO"); }
    public Integer getInt(String name) { throw new UnsupportedOperationException("TODO"); }
    public Integer getInt(String name, Integer defaultValue) { throw new UnsupportedOperationException("TODO"); }
    public Float getFloat(String name) { throw new UnsupportedOperationException("TODO"); }
    public Float getFloat(String name, Float defaultValue) { throw new UnsupportedOperationException("TODO"); }
    public Double getDouble(String name) { throw new UnsupportedOperationException("TODO"); }
    public Boolean getBoolean(String name, Boolean defaultValue) { throw new UnsupportedOperationException("TODO"); }
    public JSArray getArray(String name) { throw new UnsupportedOperationException("TODO"); }
    public JSArray getArray(String name, JSArray defaultValue) { throw new UnsupportedOperationException("TODO"); }
    public void resolve() { throw new UnsupportedOperationException("TODO"); }
    public void resolve(JSObject data) { throw new UnsupportedOperationException("TODO"); }
    public void reject(String msg) { throw new UnsupportedOperationException("TODO"); }
    public void reject(String msg, String code) { throw new UnsupportedOperationException("TODO"); }
    public void reject(String msg, String code, JSObject data) { throw new UnsupportedOperationException("TODO"); }
}
