package com.zalnelin.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

/**
 * After a device reboot, reschedules the guard alarms and restarts the guard
 * service when either the guard config or the offline config is enabled.
 */
public class BootReceiver extends BroadcastReceiver {
    /**
     * Reacts only to BOOT_COMPLETED. A missing or malformed config, or any exception, leaves
     * everything off.
     */
    @Override public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) return;
        String action = intent.getAction();
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action)) return;
        try {
            String guardCfg = GuardStore.getConfigJson(context);
            boolean guardOn = guardCfg != null && !guardCfg.isEmpty()
                ? new JSONObject(guardCfg).optBoolean("enabled", false) : false;
            boolean offlineOn = GuardService.offlineEnabled(context);
            // Alarms and the service are restored only when either feature was enabled before the
            // reboot.
            if (guardOn || offlineOn) {
                GuardAlarmReceiver.scheduleAll(context);
                GuardService.start(context);
            }
        } catch (Exception ignored) {}
    }
}
