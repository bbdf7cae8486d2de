/*
 * Robolectric tests cover the guard's alert paths: a volume-key SOS, SOS with no contacts, a fall
 * that waits for confirmation, check-in slots and their deadlines, low battery and boot. Alarms
 * are fired through ShadowAlarmManager, and the broadcasts are delivered by idling the main
 * looper. Outcomes are read from the shadow SmsManager, vibrator and notification manager and from
 * GuardStore events. tearDown destroys any started service, stops GuardSpeaker and clears the last
 * sent SMS, because that SmsManager outlives each test.
 */
package com.zalnelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.SmsManager;
import android.view.KeyEvent;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class GuardServiceTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Set only by startService, so tearDown destroys a service only in the tests that started one.
     */
    private ServiceController<GuardService> service;

    @After public void tearDown() {
        if (service != null) service.destroy();
        GuardSpeaker.stop();
        // SmsManager.getDefault() is one object for the whole JVM.
        sms().clearLastSentTextMessageParams();
    }

    /**
     * Stores a single contact so every SOS has exactly one SMS destination to check.
     */
    private void contact() {
        GuardContact c = new GuardContact();
        c.name = "妈妈";
        c.phone = "13800000001";
        GuardStore.setContacts(ctx, Collections.singletonList(c));
    }

    private ShadowSmsManager sms() { return shadowOf(SmsManager.getDefault()); }

    private String smsText() { return sms().getLastSentTextMessageParams().getText(); }

    private ShadowVibrator vibrator() { return shadowOf((Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE)); }

    private ShadowAlarmManager alarms() { return shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)); }

    /**
     * Throws JSONException when getEvents returns an empty array for the given argument.
     */
    private JSONObject event(int back) throws Exception {
        return GuardStore.getEvents(ctx, back).getJSONObject(0);
    }

    /**
     * Matches an alarm by the action saved in its PendingIntent and returns the first match, or
     * null when none is scheduled.
     */
    private ScheduledAlarm alarm(String action) {
        for (ScheduledAlarm a : alarms().getScheduledAlarms()) {
            if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) return a;
        }
        return null;
    }

    /** The AlarmManager fires the alarm; the broadcast reaches the manifest's GuardAlarmReceiver. */
    private void fire(String action) {
        alarms().fireAlarm(alarm(action));
        // Without idling, the broadcast from the fired alarm would not yet have reached the
        // receiver when the assertions run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void startService() {
        // Creates the service, then delivers onStartCommand with flags 0 and start id 1.
        service = Robolectric.buildService(GuardService.class).create().startCommand(0, 1);
    }

    @Test public void volumeUpThreeTimesSendsSosToContacts() throws Exception {
        GuardStore.setConfigJson(ctx, "{\"enabled\":true}");
        contact();
        VolumeKeyAccessibilityService keys = Robolectric.setupService(VolumeKeyAccessibilityService.class);
        // The key service's 30 s cooldown counts from uptime 0.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        // Three volume-up presses, with no key-up events between them.
        for (int i = 0; i < 3; i++) keys.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // The SOS runs on a thread named guard-volume-sos, so the test joins it for up to 5 s
        // before checking the SMS.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("guard-volume-sos")) t.join(5000);
        }
        assertEquals("13800000001", sms().getLastSentTextMessageParams().getDestinationAddress());
        assertTrue(smsText().contains("volume_key"));
        assertEquals("sos", event(1).getString("type"));
        // The detail string reports that one SMS was sent.
        assertTrue(event(1).getString("detail").contains("已发短信 1 条"));
        assertTrue(vibrator().isVibrating());
        // The SOS leaves the vibrator running until stopAllAlertVibration is called.
        GuardService.stopAllAlertVibration(ctx);
        assertFalse(vibrator().isVibrating());
    }

    @Test public void sosWithoutContactsSaysSoAndStillAlarms() throws Exception {
        // Called directly with no contacts stored, so no SMS can be sent.
        GuardService.performSos(ctx, "volume_key");
        assertNull(sms().getLastSentTextMessageParams());
        assertTrue(event(1).getString("detail").contains("无联系人"));
        assertTrue(vibrator().isVibrating());
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The alarm side still posts exactly one notification and starts vibration.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    /** Free fall for 150 ms, an impact, then lying still 3 s later (timestamps from t0 ms). */
    private void fall(SensorManager sm, Sensor acc, long t0) {
        // A z value of 1 is near free fall, 30 is the impact and 9.81 is resting gravity. The
        // millisecond times are scaled to nanoseconds, as sensor timestamps require.
        float[][] v = {{0, 0, 1}, {0, 0, 1}, {0, 0, 30}, {0, 0, 9.81f}};
        long[] t = {0, 150, 200, 3200};
        for (int i = 0; i < v.length; i++) {
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(acc).setValues(v[i]).setTimestamp((t0 + t[i]) * 1_000_000L).build());
        }
    }

    @Test public void fallAwaitsConfirmationThenSosAtDeadline() throws Exception {
        // confirmSeconds of 90 replaces the default of 60.
        GuardStore.setConfigJson(ctx, "{\"enabled\":true,\"fall\":{\"confirmSeconds\":90}}");
        contact();
        SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(acc);
        startService();
        // Confirmed safe before the deadline: the deadline sends nothing.
        fall(sm, acc, 0);
        assertEquals("fall", event(1).getString("type"));
        assertTrue(GuardStore.isConfirmPending(ctx));
        // Clearing the pending flag before the deadline fires stands in for the user confirming
        // safe.
        GuardStore.clearConfirmPending(ctx);
        fire(GuardAlarmReceiver.ACTION_CONFIRM_DEADLINE);
        assertNull(sms().getLastSentTextMessageParams());
        // After the detector's 60 s cooldown a second fall goes unanswered.
        long before = System.currentTimeMillis();
        // t0 of 70,000 ms places this fall 70 s after the first on the sensor clock, past the
        // detector's 60 s cooldown.
        fall(sm, acc, 70_000);
        assertEquals("fall", GuardStore.getConfirmPendingKind(ctx));
        long deadline = alarm(GuardAlarmReceiver.ACTION_CONFIRM_DEADLINE).triggerAtTime;
        assertEquals(GuardStore.getConfirmPendingDeadline(ctx), deadline);
        // The deadline is wall-clock time at detection plus 90,000 ms, so it must lie between
        // before plus 90 s and now plus 90 s.
        assertTrue(deadline >= before + 90_000 && deadline <= System.currentTimeMillis() + 90_000);
        fire(GuardAlarmReceiver.ACTION_CONFIRM_DEADLINE);
        assertTrue(smsText().contains("fall"));
        // Firing the deadline sends the SOS text naming fall and clears the pending confirmation.
        assertFalse(GuardStore.isConfirmPending(ctx));
    }

    @Test public void checkInSlotGoesPendingThenMissedSendsSos() throws Exception {
        contact();
        long now = System.currentTimeMillis();
        // A slot a minute ago is next due tomorrow, at any time of day.
        String slot = new SimpleDateFormat("HH:mm", Locale.US).format(new Date(now - 60_000));
        GuardStore.setConfigJson(ctx, "{\"enabled\":true,\"checkIn\":{\"enabled\":true,\"slots\":[\"" + slot
            + "\"],\"graceMinutes\":20}}");
        GuardAlarmReceiver.scheduleAll(ctx);
        long due = alarm(GuardAlarmReceiver.ACTION_SLOT).triggerAtTime;
        // A slot one minute past is next due almost a day ahead; the 25 h bound leaves an hour of
        // slack.
        assertTrue(due > now && due < now + 25 * 3_600_000L);
        fire(GuardAlarmReceiver.ACTION_SLOT);
        assertEquals(slot, GuardStore.getCheckInPendingSlot(ctx));
        assertEquals("checkinDue", event(1).getString("type"));
        // Firing the slot re-arms the slot alarm for its next occurrence.
        assertTrue(alarm(GuardAlarmReceiver.ACTION_SLOT).triggerAtTime > now);
        // The deadline is the pending time plus graceMinutes: 20 × 60,000 = 1,200,000 ms later.
        assertEquals(GuardStore.getCheckInPendingAt(ctx) + 20 * 60_000L,
            alarm(GuardAlarmReceiver.ACTION_CHECKIN_DEADLINE).triggerAtTime);
        fire(GuardAlarmReceiver.ACTION_CHECKIN_DEADLINE);
        assertFalse(GuardStore.isCheckInPending(ctx));
        assertEquals("checkinMissed", event(2).getString("type"));
        // A missed check-in sends an SMS whose text names checkin_missed.
        assertTrue(smsText().contains("checkin_missed"));
        // The guard turned off cancels its alarms.
        GuardStore.setConfigJson(ctx, "{\"enabled\":false,\"checkIn\":{\"enabled\":true}}");
        GuardAlarmReceiver.scheduleAll(ctx);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    /**
     * With scale 100, the level is already a percentage.
     */
    private void battery(int level) {
        ctx.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void lowBatteryAlertsContactsOnceADay() throws Exception {
        GuardStore.setConfigJson(ctx, "{\"enabled\":true,\"battery\":{\"percent\":20}}");
        contact();
        startService();
        // 50 % is above the 20 % threshold, so nothing is sent.
        battery(50);
        assertNull(sms().getLastSentTextMessageParams());
        // A level equal to the threshold already triggers the alert.
        battery(20);
        assertTrue(smsText().contains("20%"));
        assertEquals("battery", event(1).getString("type"));
        sms().clearLastSentTextMessageParams();
        // 10 % on the same day sends nothing, so the alert is limited to once a day.
        battery(10);
        assertNull(sms().getLastSentTextMessageParams());
    }

    @Test public void bootWithEitherConfigOnSchedulesAlarmsAndStartsService() {
        GuardStore.setConfigJson(ctx, "{\"enabled\":true,\"checkIn\":{\"enabled\":true}}");
        // The guard is enabled with check-in on, so boot schedules both default slots.
        new BootReceiver().onReceive(ctx, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The default slots are 09:00 and 21:00.
        assertEquals(2, alarms().getScheduledAlarms().size());
        Intent started = shadowOf((Application) ctx).getNextStartedService();
        assertEquals(GuardService.class.getName(), started.getComponent().getClassName());
        GuardStore.setConfigJson(ctx, "{\"enabled\":false}");
        // With only the offline guard on, boot schedules no alarms but still starts GuardService.
        OfflineStore.setConfigJson(ctx, "{\"enabled\":true}");
        new BootReceiver().onReceive(ctx, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        started = shadowOf((Application) ctx).getNextStartedService();
        assertEquals(GuardService.class.getName(), started.getComponent().getClassName());
    }
}
