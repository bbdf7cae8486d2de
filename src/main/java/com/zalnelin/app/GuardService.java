package com.zalnelin.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

// SKELETON: to be replaced (issue 3)
public class GuardService extends Service {
    public static void start(Context ctx) {}
    public static void stop(Context ctx) {}
    public static void performSos(Context ctx, String source) {}
    public static void createNotificationChannel(Context ctx) {}
    public static void stopAllAlertVibration(Context ctx) {}
    @Override public IBinder onBind(Intent intent) { return null; }
}
