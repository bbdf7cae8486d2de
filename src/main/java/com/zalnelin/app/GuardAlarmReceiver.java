package com.zalnelin.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// SKELETON: to be replaced (issue 3)
public class GuardAlarmReceiver extends BroadcastReceiver {
    public static void scheduleAll(Context ctx) {}
    @Override public void onReceive(Context context, Intent intent) {}
}
