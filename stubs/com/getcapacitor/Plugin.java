/*
 * Stand-in for Capacitor's Plugin base class (Capacitor is the host, not served as a build here).
 * It keeps the page's listeners, and the retained events for a listener that comes later.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Plugin {
    protected Bridge bridge;
    private final Map<String, List<Bridge.Listener>> listeners = new HashMap<>();
    private final Map<String, List<JSObject>> retained = new HashMap<>();

    public void load() {}

    public Context getContext() { return bridge.getActivity(); }

    public Activity getActivity() { return bridge.getActivity(); }

    protected void notifyListeners(String eventName, JSObject data) {
        notifyListeners(eventName, data, false);
    }

    /** With nobody listening, a retained event waits for the first listener of its name. */
    protected void notifyListeners(String eventName, JSObject data, boolean retainUntilConsumed) {
        List<Bridge.Listener> now;
        synchronized (this) {
            List<Bridge.Listener> ls = listeners.get(eventName);
            if (ls == null || ls.isEmpty()) {
                if (retainUntilConsumed)
                    retained.computeIfAbsent(eventName, k -> new ArrayList<>()).add(data);
                now = new ArrayList<>();
            } else now = new ArrayList<>(ls);
        }
        bridge.observe(eventName, data);
        for (Bridge.Listener l : now) l.onEvent(eventName, data);
    }

    void addListener(String eventName, Bridge.Listener listener) {
        List<JSObject> waiting;
        synchronized (this) {
            listeners.computeIfAbsent(eventName, k -> new ArrayList<>()).add(listener);
            waiting = retained.remove(eventName);
        }
        if (waiting != null) for (JSObject d : waiting) listener.onEvent(eventName, d);
    }

    public void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
        bridge.startActivityForResult(this, call, intent, callbackName);
    }

    protected void handleOnDestroy() {}
}
