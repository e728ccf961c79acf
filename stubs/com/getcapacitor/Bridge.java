/*
 * Stand-in for Capacitor's Bridge (Capacitor is the host, not served as a build here). It does the
 * host's part and no more: creates each registered plugin and calls load(), dispatches a page's
 * call to the @PluginMethod of that name, hands listeners on, delivers activity results to the
 * named @ActivityCallback, and calls handleOnDestroy when the activity goes.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Bridge {
    /** The page's side of an event. */
    public interface Listener {
        void onEvent(String eventName, JSObject data);
    }

    private final Activity activity;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<Integer, Object[]> pendingResults = new HashMap<>();  // {plugin, call, callback}
    private final List<Listener> observers = new ArrayList<>();
    private int nextRequest = 1000;

    Bridge(Activity activity, List<Class<? extends Plugin>> classes) {
        this.activity = activity;
        for (Class<? extends Plugin> c : classes) {
            try {
                Plugin p = c.getDeclaredConstructor().newInstance();
                p.bridge = this;
                CapacitorPlugin a = c.getAnnotation(CapacitorPlugin.class);
                plugins.put(a == null || a.name().isEmpty() ? c.getSimpleName() : a.name(), p);
                p.load();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Couldn't load plugin " + c.getName(), e);
            }
        }
    }

    public Activity getActivity() { return activity; }

    /** The page calls plugin.method(data); the answer comes back through answer. */
    public void call(String pluginName, String methodName, JSObject data, PluginCall.Answer answer) {
        PluginCall call = new PluginCall(data, answer);
        Plugin p = plugins.get(pluginName);
        if (p == null) { call.reject("Plugin " + pluginName + " is not implemented", "UNIMPLEMENTED"); return; }
        for (Method m : p.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.isAnnotationPresent(PluginMethod.class)) {
                try {
                    m.invoke(p, call);
                } catch (InvocationTargetException e) {
                    call.reject(String.valueOf(e.getCause().getMessage()));
                } catch (IllegalAccessException e) {
                    call.reject(e.getMessage());
                }
                return;
            }
        }
        call.reject("Method " + methodName + " is not implemented", "UNIMPLEMENTED");
    }

    public void addListener(String pluginName, String eventName, Listener listener) {
        plugins.get(pluginName).addListener(eventName, listener);
    }

    /** Sees every event any plugin sends, as the page's console would; retention is unchanged. */
    public synchronized void observeEvents(Listener observer) { observers.add(observer); }

    synchronized void observe(String eventName, JSObject data) {
        for (Listener o : observers) o.onEvent(eventName, data);
    }

    void startActivityForResult(Plugin plugin, PluginCall call, Intent intent, String callbackName) {
        int request;
        synchronized (this) {
            request = nextRequest++;
            pendingResults.put(request, new Object[] {plugin, call, callbackName});
        }
        activity.startActivityForResult(intent, request);
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        Object[] pending;
        synchronized (this) { pending = pendingResults.remove(requestCode); }
        if (pending == null) return;
        Plugin plugin = (Plugin) pending[0];
        for (Method m : plugin.getClass().getDeclaredMethods()) {
            if (m.getName().equals(pending[2]) && m.isAnnotationPresent(ActivityCallback.class)) {
                try {
                    m.setAccessible(true);
                    m.invoke(plugin, pending[1], new ActivityResult(resultCode, data));
                } catch (ReflectiveOperationException e) {
                    ((PluginCall) pending[1]).reject(String.valueOf(e.getMessage()));
                }
                return;
            }
        }
    }

    void onDestroy() {
        for (Plugin p : plugins.values()) p.handleOnDestroy();
    }
}
