/*
 * Checks the storage and bridge rules directly, without going through the plugin: the bounded
 * guard event log, daily counters and alert cooldowns, how permission answers are matched to
 * requests, and the bytes of the BLE status advert. Each test builds its own state through the
 * store or hub calls and reads it back; the BLE test stops the hub in a finally block so a failed
 * check does not leave it advertising.
 */
package com.zalnelin.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.BatteryManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 存储与桥接规则：事件环、每日计数、提醒冷却、权限桥、BLE 载荷。 */
@RunWith(RobolectricTestRunner.class)
public class StoreRulesTest {

    @Test
    public void guardEventRingKeepsTheNewest200() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Appends 201 events, e0 to e200, one more than the log holds, so e0 is dropped.
        for (int i = 0; i <= 200; i++) GuardStore.appendEvent(app, "t", "e" + i);
        JSONArray all = GuardStore.getEvents(app, 0);
        assertEquals(200, all.length());
        assertEquals("e1", all.getJSONObject(0).getString("detail"));
        // A limit of 2 returns the newest two, still oldest first.
        JSONArray last = GuardStore.getEvents(app, 2);
        assertEquals("e199", last.getJSONObject(0).getString("detail"));
        assertEquals("e200", last.getJSONObject(1).getString("detail"));
    }

    @Test
    public void offlineDailyCountsAndAlertCooldown() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        OfflineStore.bumpDailyCount(app, "cough");
        // Each bump returns the new count, so the second bump on the same day returns 2.
        assertEquals(2, OfflineStore.bumpDailyCount(app, "cough"));
        // A name that was never bumped reads as 0, not as an error.
        assertEquals(0, OfflineStore.getDailyCount(app, "snore"));
        JSONArray s = OfflineStore.recentDailyCounts(app, "cough", 3);
        assertEquals(3, s.length());
        assertEquals(OfflineStore.today(app), s.getJSONObject(2).getString("date"));
        assertEquals(2, s.getJSONObject(2).getLong("value"));
        assertEquals(0, s.getJSONObject(1).getLong("value"));
        OfflineStore.resetDailyCount(app, "cough");
        assertEquals(0, OfflineStore.getDailyCount(app, "cough"));

        // With no stored alert time, an alert is always due.
        assertTrue(OfflineStore.alertDue(app, "noise", 3_600_000)); // never alerted
        // Last alert 30 minutes ago: not due under a one-hour cooldown, but due under a 30-minute
        // one, since slightly more than 30 minutes has passed by the check.
        OfflineStore.setLastAlertAt(app, "noise", System.currentTimeMillis() - 1_800_000);
        assertFalse(OfflineStore.alertDue(app, "noise", 3_600_000));
        assertTrue(OfflineStore.alertDue(app, "noise", 1_800_000));
    }

    @Test
    public void permBridgeIgnoresForeignCodesAndEndsAReplacedRequest() {
        MainActivity a = AppHarness.launch();
        String[] one = {Manifest.permission.CAMERA};
        String[] two = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        List<Map<String, Boolean>> first = new ArrayList<>(), second = new ArrayList<>();
        PermBridge.request(a, two, first::add);
        // A result under a request code the bridge did not issue must not reach the callback.
        a.onRequestPermissionsResult(9201, two, new int[] {0, 0}); // someone else's request code
        assertTrue(first.isEmpty());
        // the dialog answers with one grant and no names: names come from the request, the missing grant is denied
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
            new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {0}));
        assertEquals("[{android.permission.CAMERA=true, android.permission.RECORD_AUDIO=false}]", first.toString());
        // A new request while one is still pending ends the earlier one at once, with every
        // permission it asked for reported as false.
        PermBridge.request(a, one, second::add);
        PermBridge.request(a, two, r -> { });
        assertEquals("[{android.permission.CAMERA=false, android.permission.RECORD_AUDIO=false}]", second.toString());
    }

    /**
     * Runs pending tasks so advertising has started, then returns the manufacturer data stored
     * under the key 0x0CB0.
     */
    private static byte[] advert(BluetoothAdapter ad) {
        AppHarness.idle();
        return shadowOf(ad.getBluetoothLeAdvertiser()).getLastAdvertisingData().getManufacturerSpecificData().get(0x0CB0);
    }

    @Test
    public void blePayloadCarriesCodeBatteryAndDay() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter ad = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(ad).setEnabled(true);
        shadowOf(ad).setIsMultipleAdvertisementSupported(true);
        // Level 45 out of a scale of 50 is 90 percent, the value expected in byte 6 of the
        // payload.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));
        BleStatusHub hub = BleStatusHub.getInstance(app);
        try {
            hub.start("abc", 510, 0, null);
            // Day of year reduced modulo 256 to fit one byte, e.g. day 300 gives 44.
            byte day = (byte) (Calendar.getInstance().get(Calendar.DAY_OF_YEAR) % 256);
            byte[] p = advert(ad);
            assertArrayEquals(new byte[] {(byte) 0xC8, 1, (byte) 0xF2, (byte) 0x98}, java.util.Arrays.copyOf(p, 4));
            assertEquals(90, p[6]);
            assertEquals(day, p[7]);
            hub.stop();
            // A code of spaces counts as blank, so bytes 2 and 3 take the same fixed values an
            // empty code gets.
            hub.start("  ", 510, 0, null); // blank recognizer: fixed code
            p = advert(ad);
            assertEquals(0x5A, p[2]);
            assertEquals((byte) 0xA5, p[3]);
        } finally {
            hub.stop();
        }
        // 542 minutes is 9 h 2 min; 1500 minutes passes a full day of 1440 and leaves 60, hence
        // 01:00; a negative value means no activity yet.
        assertEquals("09:02", BleStatusHub.minuteToText(542));
        assertEquals("01:00", BleStatusHub.minuteToText(1500));
        assertEquals("还没活动", BleStatusHub.minuteToText(-1));
    }
}
