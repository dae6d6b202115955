package com.zalberio.pavview;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Calls the native side and hears its events as the bundled page does. */
final class Page {
    private Page() {}

    /** Calls a method of the object that the WebView hands the page as PavViewNative. */
    static void call(MainActivity activity, String name, Object... args) throws Exception {
        Object nativeBridge = shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("PavViewNative");
        for (Method method : nativeBridge.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                method.invoke(nativeBridge, args);
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The JavaScript that the activity has posted to the page since the last look, in order. */
    static List<String> events(MainActivity activity) {
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        List<String> events = new ArrayList<>();
        String last = webView.getLastEvaluatedJavascript();
        while (!looper.isIdle()) {
            looper.runOneTask();
            String script = webView.getLastEvaluatedJavascript();
            // Each evaluation builds a new string, so an event sent twice is seen twice.
            if (script != last) events.add(script);
            last = script;
        }
        return events;
    }

    static String remoteAction(String action) {
        return "window.Capacitor.triggerEvent(\"pavviewNativeRemoteAction\", \"window\", {\"action\":\"" + action + "\"})";
    }

    static final String BACK_BUTTON = "window.Capacitor.triggerEvent(\"pavviewNativeBackButton\", \"window\")";
}
