/*
 * Robolectric tests drive the Guard plugin through AppHarness calls on a launched MainActivity,
 * then check what the plugin leaves behind: stored config and contacts, the GuardService start or
 * stop, scheduled alarms, logged events and the answer to a permission request. Each test launches
 * its own activity. State the plugin reads, such as pending check-ins and the offline config, is
 * seeded straight through GuardStore and OfflineStore.
 */
package com.zalnelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class GuardPluginTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Returns only the data object of a Guard call. The options are passed as a raw JSON string,
     * so callers build them by concatenation.
     */
    private static JSONObject d(MainActivity a, String method, String options) {
        return AppHarness.data(a, "Guard", method, options);
    }

    @Test
    public void configSavedEnabledStartsServiceAndSchedulesSlots_disabledStopsIt() throws Exception {
        MainActivity a = AppHarness.launch();
        // A fresh install reports the guard off and a 60 second fall confirmation window.
        JSONObject cfg = d(a, "getConfig", "{}").getJSONObject("config");
        assertFalse(cfg.getBoolean("enabled"));
        assertEquals(60, cfg.getJSONObject("fall").getInt("confirmSeconds"));

        // JSONObject.put returns the same object, so this chain sets the top-level enabled flag
        // and the nested checkIn.enabled flag on cfg itself.
        cfg.put("enabled", true).getJSONObject("checkIn").put("enabled", true);
        assertTrue(d(a, "saveConfig", "{\"config\":" + cfg + "}").getBoolean("ok"));
        assertTrue(d(a, "getConfig", "{}").getJSONObject("config").getJSONObject("checkIn").getBoolean("enabled"));
        assertTrue(d(a, "getStatus", "{}").getBoolean("enabled"));
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent started = app.getNextStartedService();
        assertEquals(GuardService.class.getName(), started.getComponent().getClassName());
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Two alarms, one for each default check-in slot, because the config names no slots of its
        // own.
        assertEquals(2, shadowOf(am).getScheduledAlarms().size());

        // Off while the offline guard is on: the service keeps running for it.
        cfg.put("enabled", false);
        // With the offline guard still on, turning the guard off must not stop the shared service,
        // so no stop is recorded.
        OfflineStore.setConfigJson(ctx, "{\"enabled\":true}");
        assertTrue(d(a, "saveConfig", "{\"config\":" + cfg + "}").getBoolean("ok"));
        assertNull(app.getNextStoppedService());
        // With both configs off, the same save now stops GuardService and cancels every alarm it
        // scheduled.
        OfflineStore.setConfigJson(ctx, "{\"enabled\":false}");
        assertTrue(d(a, "saveConfig", "{\"config\":" + cfg + "}").getBoolean("ok"));
        assertEquals(GuardService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
        // A save with no config key is rejected with ok false.
        assertFalse(d(a, "saveConfig", "{}").getBoolean("ok"));
    }

    @Test
    public void contactsAreStoredAsGiven() throws Exception {
        MainActivity a = AppHarness.launch();
        assertEquals(0, d(a, "getContacts", "{}").getJSONArray("contacts").length());
        // The list holds a full entry, a bare string and an entry with only a phone number. Two
        // entries come back, so the string is dropped and the missing name is stored as an empty
        // string.
        assertTrue(d(a, "setContacts",
            "{\"contacts\":[{\"name\":\"妈妈\",\"phone\":\"13800000000\"},\"x\",{\"phone\":\"110\"}]}").getBoolean("ok"));
        JSONArray got = d(a, "getContacts", "{}").getJSONArray("contacts");
        assertEquals(2, got.length());
        assertEquals("妈妈", got.getJSONObject(0).getString("name"));
        assertEquals("13800000000", got.getJSONObject(0).getString("phone"));
        assertEquals("", got.getJSONObject(1).getString("name"));
    }

    @Test
    public void checkInAndConfirmSafeClearWhatIsPending() throws Exception {
        MainActivity a = AppHarness.launch();
        // With nothing pending, both calls fail and log no event.
        assertFalse(d(a, "checkIn", "{}").getBoolean("ok"));
        assertFalse(d(a, "confirmSafe", "{}").getBoolean("ok"));
        assertEquals(0, GuardStore.getEvents(ctx, 0).length());

        long now = System.currentTimeMillis();
        // The pending state is seeded directly, so getStatus shows it even though the guard itself
        // is disabled.
        GuardStore.setCheckInPending(ctx, now, "09:00");
        GuardStore.setConfirmPending(ctx, "e1", "fall", now + 60000);
        JSONObject st = d(a, "getStatus", "{}");
        assertFalse(st.getBoolean("enabled"));
        assertEquals("09:00", st.getJSONObject("checkIn").getString("slot"));
        assertEquals(now, st.getJSONObject("checkIn").getLong("at"));
        assertEquals("fall", st.getJSONObject("confirm").getString("kind"));
        assertEquals(now + 60000, st.getJSONObject("confirm").getLong("deadline"));

        assertTrue(d(a, "checkIn", "{}").getBoolean("ok"));
        assertTrue(d(a, "confirmSafe", "{}").getBoolean("ok"));
        st = d(a, "getStatus", "{}");
        assertFalse(st.getJSONObject("checkIn").getBoolean("pending"));
        assertFalse(st.getJSONObject("confirm").getBoolean("pending"));
        // The two events come back in the order the calls recorded them: the check-in first, then
        // confirmSafe.
        JSONArray ev = GuardStore.getEvents(ctx, 0);
        assertEquals("checkin", ev.getJSONObject(0).getString("type"));
        assertEquals("confirmSafe", ev.getJSONObject(1).getString("type"));
        assertEquals(2, ev.length());
    }

    @Test
    public void permissionResultReachesTheCallThroughMainActivity() throws Exception {
        MainActivity a = AppHarness.launch();
        // send returns the call id without waiting; the answer is read only after the permission
        // result arrives.
        String id = AppHarness.send(a, "Guard", "requestGuardPermissions", "{}");
        AppHarness.idle();
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        // One request asks for three permissions: SEND_SMS, RECEIVE_SMS and ACCESS_FINE_LOCATION,
        // as the granted map shows.
        assertEquals(3, req.requestedPermissions.length);
        // The shadow grant matches the first result code, so SEND_SMS reads as granted whether the
        // plugin uses the result array or checks the permission itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[] {
            PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        AppHarness.idle();
        // The result reaches the waiting call only through
        // MainActivity.onRequestPermissionsResult, and only after the looper runs.
        JSONObject granted = AppHarness.answer(id).getJSONObject("data").getJSONObject("granted");
        assertTrue(granted.getBoolean(Manifest.permission.SEND_SMS));
        assertFalse(granted.getBoolean(Manifest.permission.RECEIVE_SMS));
        assertFalse(granted.getBoolean(Manifest.permission.ACCESS_FINE_LOCATION));
    }
}
