package com.zalnelin.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * 测试与启动共用：用 Robolectric 启动 MainActivity，并像网页一样经 "androidBridge" 调插件。
 */
final class AppHarness {
    /**
     * Static and never reset, so callback ids stay unique across launches within one JVM.
     */
    private static int nextId = 1;
    private static WebView webView;
    /** Every script the bridge evaluated, oldest first (answers and listener events). */
    static final List<String> scripts = new ArrayList<>();

    private AppHarness() {}

    static MainActivity launch() { return launch(new Intent(Intent.ACTION_MAIN)); }

    static MainActivity launch(Intent intent) {
        // Capacitor's Bridge reads the device's WebView package while it starts.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.webview";
        info.versionName = "120.0.0";
        ShadowWebView.setCurrentWebViewPackage(info);
        // Cleared per launch so answer() cannot match a script from an earlier activity.
        scripts.clear();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        webView = activity.getBridge().getWebView();
        // Drains startup work so the first call meets a ready bridge.
        idle();
        return activity;
    }

    /** Posts one call as the page does and returns its callbackId; idle() delivers it. */
    static String send(MainActivity activity, String plugin, String method, String options) {
        String id = String.valueOf(nextId++);
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        // options is spliced in raw, so it must already be JSON text, e.g. "{}".
        handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin
            + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** Calls a plugin method and returns the whole answer: success, data or error. */
    static JSONObject call(MainActivity activity, String plugin, String method, String options) {
        String id = send(activity, plugin, method, options);
        idle();
        return answer(id);
    }

    /** The data of a call that must succeed. */
    static JSONObject data(MainActivity activity, String plugin, String method, String options) {
        JSONObject r = call(activity, plugin, method, options);
        if (r == null || !r.optBoolean("success")) throw new AssertionError(method + " answered " + r);
        return r.optJSONObject("data");
    }

    /** The newest answer for a callbackId (a listener gets one per event), or null. */
    static JSONObject answer(String callbackId) {
        for (int i = scripts.size() - 1; i >= 0; i--) {
            String s = scripts.get(i);
            // The closing quote in the pattern keeps id "1" from matching "11".
            if (!s.contains("\"callbackId\":\"" + callbackId + "\"")) continue;
            try {
                // The answer is the text between the script's first '(' and last ')', so it must
                // wrap exactly one JSON object.
                return new JSONObject(s.substring(s.indexOf('(') + 1, s.lastIndexOf(')')));
            } catch (Exception e) {
                throw new AssertionError(s, e);
            }
        }
        return null;
    }

    /** Runs the plugin thread and the other loopers, then the main looper one task at a time. */
    static void idle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Bounded at 100 rounds in case tasks keep posting tasks; any work left after that stays
        // queued.
        for (int round = 0; round < 100; round++) {
            boolean ran = false;
            for (Looper l : ShadowLooper.getAllLoopers()) {
                if (l == Looper.getMainLooper()) continue;
                // Loopers that cannot be shadowed or idled are skipped.
                try {
                    ShadowLooper s = shadowOf(l);
                    if (!s.isIdle()) { s.idle(); ran = true; }
                } catch (RuntimeException ignored) {}
            }
            // One task at a time because the shadow keeps only the last evaluated script; draining
            // in bulk would lose every answer but the last.
            while (!main.isIdle()) {
                main.runOneTask();
                ran = true;
                String js = webView == null ? null : shadowOf(webView).getLastEvaluatedJavascript();
                // Identity, not equals: the same string object is not re-added when a task
                // evaluated nothing new, yet a repeated identical event is still recorded.
                if (js != null && (scripts.isEmpty() || scripts.get(scripts.size() - 1) != js)) scripts.add(js);
            }
            // Stops once a whole round finds every looper idle.
            if (!ran) return;
        }
    }

}
