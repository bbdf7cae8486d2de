package com.zalnelin.app;

import com.getcapacitor.Bridge;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.PluginMethodHandle;

import java.lang.reflect.Field;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * 启动器：Robolectric 作宿主启动 MainActivity，列出已注册插件，再像网页一样逐个调用。
 * mvn -q test -Dtest=AppLauncher -Dcalls='Offline.getConfig {} ; Guard.getStatus {}'
 * (not a *Test class, so a plain `mvn test` does not run it)
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        MainActivity activity = AppHarness.launch();
        // The bridge keeps its plugin table private; the page receives the same table as headers.
        Field f = Bridge.class.getDeclaredField("plugins");
        // Reads a private Capacitor field; if it is renamed, getDeclaredField throws
        // NoSuchFieldException.
        f.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<String, PluginHandle> plugins = (Map<String, PluginHandle>) f.get(activity.getBridge());
        for (PluginHandle p : plugins.values()) {
            StringBuilder methods = new StringBuilder();
            for (PluginMethodHandle m : p.getMethods()) methods.append(' ').append(m.getName());
            System.out.println("plugin " + p.getId() + ":" + methods);
        }
        // Each call is "Plugin.method {options}", calls separated by ';'.
        JSONTokener in = new JSONTokener(System.getProperty("calls", ""));
        while (in.more()) {
            String name = in.nextTo("{").trim();
            // Every name after the first starts with the ';' left over after the previous options
            // object.
            if (name.startsWith(";")) name = name.substring(1).trim();
            if (name.isEmpty()) break;
            // Options must be a JSON object; anything else fails this cast.
            JSONObject options = (JSONObject) in.nextValue();
            // A name without a dot gives -1 here, and substring(0, -1) throws.
            int dot = name.indexOf('.');
            JSONObject answer = AppHarness.call(activity, name.substring(0, dot), name.substring(dot + 1), options.toString());
            // A null answer means the call had not answered when idle() returned, e.g. one that
            // waits for an activity result.
            System.out.println(name + " " + options + " -> " + (answer == null ? "(no answer yet)" : answer.toString()));
        }
    }
}
