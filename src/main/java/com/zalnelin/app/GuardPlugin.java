/*
 * Exposes the guard feature to the web layer as a Capacitor plugin named Guard; each method reads
 * or writes GuardStore. Most methods catch failures and resolve with ok=false or a partial object
 * instead of rejecting. saveConfig keeps the parts in step: it stores the JSON, reschedules every
 * guard alarm through GuardAlarmReceiver, then starts or stops GuardService. checkIn and
 * confirmSafe clear the pending states that the alarm deadlines test, so whichever runs first
 * decides whether an SOS goes out. Permission requests go through PermBridge and resolve with a
 * map of permission name to grant result.
 */
package com.zalnelin.app;

import android.Manifest;
import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Map;

import org.json.JSONObject;

/**
 * 守护模式 JS 桥：配置与联系人读写、状态、签到、确认平安、申请守护所需权限。
 * 页面写 GuardStore 的唯一入口。
 */
@CapacitorPlugin(name = "Guard")
public class GuardPlugin extends Plugin {

    // Returned by getConfig when nothing is stored, when an empty string is stored, or when the
    // stored JSON fails to parse; GuardService and GuardAlarmReceiver read the same fields with
    // the same defaults.
    private static final String DEFAULT_CONFIG_JSON =
        "{\"enabled\":false,\"fall\":{\"enabled\":true,\"stillSeconds\":3,\"confirmSeconds\":60},"
        + "\"inactivity\":{\"enabled\":false,\"idleMinutes\":30},"
        + "\"checkIn\":{\"enabled\":false,\"slots\":[\"09:00\",\"21:00\"],\"graceMinutes\":30},"
        + "\"battery\":{\"enabled\":true,\"percent\":15}}";

    /** 守护所需且无其他插件申请的运行时权限：SOS 发短信、找手机收短信、据点记忆定位。 */
    private static final String[] GUARD_PERMS = {
        Manifest.permission.SEND_SMS,
        Manifest.permission.RECEIVE_SMS,
        Manifest.permission.ACCESS_FINE_LOCATION,
    };

    /**
     * Resolves with whatever OfflinePlugin.configResult builds from the stored string and
     * DEFAULT_CONFIG_JSON. Unlike the other methods, it has no try block of its own.
     */
    @PluginMethod
    public void getConfig(PluginCall call) {
        call.resolve(OfflinePlugin.configResult(GuardStore.getConfigJson(getContext()), DEFAULT_CONFIG_JSON));
    }

    /**
     * 保存配置并重排签到闹钟；守护开则启动前台服务，守护与离线都关才停服务。
     */
    @PluginMethod
    public void saveConfig(PluginCall call) {
        // ok stays false when config is absent or any step throws. Steps already done, such as the
        // stored JSON, stay in place.
        boolean ok = false;
        try {
            JSObject cfg = call.getObject("config");
            if (cfg != null) {
                Context ctx = getContext();
                GuardStore.setConfigJson(ctx, cfg.toString());
                // scheduleAll loads the config itself rather than taking cfg, so it runs after the
                // write. When enabled is false, it only cancels alarms.
                GuardAlarmReceiver.scheduleAll(ctx);
                if (cfg.optBoolean("enabled", false)) {
                    GuardService.start(ctx);
                } else {
                    // The service also keeps the offline work alive, so it stays while that is on.
                    if (!GuardService.offlineEnabled(ctx)) GuardService.stop(ctx);
                }
                ok = true;
            }
        } catch (Exception ignored) {}
        JSObject out = new JSObject();
        out.put("ok", ok);
        call.resolve(out);
    }

    @PluginMethod
    public void getContacts(PluginCall call) {
        // A failure partway through still resolves with the contacts converted so far.
        JSArray arr = new JSArray();
        try {
            for (GuardContact c : GuardStore.getContacts(getContext())) {
                JSObject o = new JSObject();
                o.put("name", c.name);
                o.put("phone", c.phone);
                arr.put(o);
            }
        } catch (Exception ignored) {}
        JSObject out = new JSObject();
        out.put("contacts", arr);
        call.resolve(out);
    }

    @PluginMethod
    public void setContacts(PluginCall call) {
        boolean ok = false;
        try {
            JSArray arr = call.getArray("contacts");
            // A missing contacts array leaves the stored list untouched and answers ok=false.
            if (arr != null) {
                GuardStore.setContacts(getContext(), GuardStore.contactsFrom(arr));
                ok = true;
            }
        } catch (Exception ignored) {}
        JSObject out = new JSObject();
        out.put("ok", ok);
        call.resolve(out);
    }

    /** 守护主开关、待签到（pending/at/slot）与待确认（pending/kind/deadline）。 */
    @PluginMethod
    public void getStatus(PluginCall call) {
        // Fields are filled in order, so an exception leaves the later keys out of the answer.
        JSObject out = new JSObject();
        try {
            Context ctx = getContext();
            JSObject checkIn = new JSObject();
            checkIn.put("pending", GuardStore.isCheckInPending(ctx));
            // at and slot are read whether or not pending is true.
            checkIn.put("at", GuardStore.getCheckInPendingAt(ctx));
            checkIn.put("slot", GuardStore.getCheckInPendingSlot(ctx));
            out.put("checkIn", checkIn);
            JSObject confirm = new JSObject();
            confirm.put("pending", GuardStore.isConfirmPending(ctx));
            confirm.put("kind", GuardStore.getConfirmPendingKind(ctx));
            confirm.put("deadline", GuardStore.getConfirmPendingDeadline(ctx));
            out.put("confirm", confirm);
            // Read last: an unparsable stored config leaves "enabled" out but keeps the rest.
            String cfg = GuardStore.getConfigJson(ctx);
            // The null and empty checks keep new JSONObject from throwing on a config that was
            // never saved; that case reports enabled=false.
            out.put("enabled", cfg != null && !cfg.isEmpty() && new JSONObject(cfg).optBoolean("enabled", false));
        } catch (Exception ignored) {}
        call.resolve(out);
    }

    /** 签到：清除待签到并记 checkin 事件；没有待签到时 ok=false。 */
    @PluginMethod
    public void checkIn(PluginCall call) {
        boolean ok = false;
        try {
            Context ctx = getContext();
            // With no pending check-in nothing is logged, so repeated taps record one checkin
            // event per slot.
            if (GuardStore.isCheckInPending(ctx)) {
                String slot = GuardStore.getCheckInPendingSlot(ctx);
                // Clearing here is what makes GuardAlarmReceiver's check-in deadline find nothing
                // pending and skip the SOS.
                GuardStore.clearCheckInPending(ctx);
                GuardStore.appendEvent(ctx, "checkin", slot);
                ok = true;
            }
        } catch (Exception ignored) {}
        JSObject out = new JSObject();
        out.put("ok", ok);
        call.resolve(out);
    }

    /** 我没事：清除待确认，停告警振动与播报，记 confirmSafe 事件；没有待确认时 ok=false。 */
    @PluginMethod
    public void confirmSafe(PluginCall call) {
        boolean ok = false;
        try {
            Context ctx = getContext();
            if (GuardStore.isConfirmPending(ctx)) {
                String kind = GuardStore.getConfirmPendingKind(ctx);
                // Clearing first means the deadline alarm finds nothing pending and sends no SOS.
                GuardStore.clearConfirmPending(ctx);
                // Vibration and speech are stopped only when a confirmation was pending. With none
                // pending, the call changes nothing.
                GuardService.stopAllAlertVibration(ctx);
                GuardSpeaker.stop();
                GuardStore.appendEvent(ctx, "confirmSafe", kind);
                ok = true;
            }
        } catch (Exception ignored) {}
        JSObject out = new JSObject();
        out.put("ok", ok);
        call.resolve(out);
    }

    /**
     * 经 PermBridge 申请守护权限，结果 {"granted": {权限名: 是否授予}}。
     * 结果由 MainActivity.onRequestPermissionsResult 转给 PermBridge 后回到本调用。
     */
    @PluginMethod
    public void requestGuardPermissions(PluginCall call) {
        // BridgeActivity is an AppCompatActivity; a newer request ends this one with all false.
        PermBridge.request((AppCompatActivity) getActivity(), GUARD_PERMS, results -> {
            // The callback's map is copied entry by entry into a JS object, giving the page one
            // boolean per permission name.
            JSObject granted = new JSObject();
            for (Map.Entry<String, Boolean> e : results.entrySet()) granted.put(e.getKey(), e.getValue());
            JSObject out = new JSObject();
            out.put("granted", granted);
            call.resolve(out);
        });
    }
}
