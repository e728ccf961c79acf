package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/** SKELETON (to be filled by its owner). */
public class Plugin {
    public void load() {}
    public Context getContext() { throw new UnsupportedOperationException("TODO"); }
    public Activity getActivity() { throw new UnsupportedOperationException("TODO"); }
    protected void notifyListeners(String eventName, JSObject data) { throw new UnsupportedOperationException("TODO"); }
    protected void notifyListeners(String eventName, JSObject data, boolean retainUntilConsumed) { throw new UnsupportedOperationException("TODO"); }
    public void startActivityForResult(PluginCall call, Intent intent, String callbackName) { throw new UnsupportedOperationException("TODO"); }
    protected void handleOnDestroy() {}
}
