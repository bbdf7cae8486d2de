package com.zalnelin.app;

import android.content.Context;

import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.List;

// SKELETON: to be replaced (issue 5)
public final class OfflineHub {
    private static OfflineHub instance;
    public static boolean isRunning() { return false; }
    public static List<String> availableSensors(Context ctx) { return new ArrayList<>(); }
    public static synchronized OfflineHub getInstance(Context ctx) { if (instance == null) instance = new OfflineHub(); return instance; }
    public void refresh() {}
    public void start() {}
    public void stop() {}
    public static JSObject snapshot(Context ctx) { return new JSObject(); }
    public static void resetPdr(Context ctx) {}
    public static void resetPlaces(Context ctx) {}
    public static int localFirstActiveMinute(Context ctx) { return -1; }
}
