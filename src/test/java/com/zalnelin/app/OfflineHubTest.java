/*
 * Robolectric tests drive OfflineHub through the Offline plugin. Simulated accelerometer,
 * gyroscope, light, pressure, rotation-vector, battery, microphone, Bluetooth LE and location
 * input is fed in, and the events and readings the hub produces are checked. Each test resets the
 * OfflineHub and BleStatusHub singletons, launches an activity and registers five sensor types. It
 * then starts offline mode with only the listed config sections on. Sensor events carry timestamps
 * from a shared test clock, t, and most checks read the event list after idling the loopers.
 * tearDown stops offline mode and clears the audio source.
 */
package com.zalnelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.SmsManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class OfflineHubTest {
    private MainActivity a;
    private SensorManager sm;
    /**
     * The test's sensor clock in milliseconds. send advances it by dt before each event, so gaps
     * between readings are exact.
     */
    private long t = 1_000_000;

    @Before public void setUp() throws Exception {
        // The singletons keep the first test's context; each test starts them afresh.
        for (Class<?> c : new Class<?>[] {OfflineHub.class, BleStatusHub.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        a = AppHarness.launch();
        sm = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
        // Default sensors for the five types the tests send, so sm.getDefaultSensor finds each
        // one.
        for (int type : new int[] {1, 4, 5, 6, 11}) shadowOf(sm).addSensor(ShadowSensor.newInstance(type));
    }

    @After public void tearDown() {
        // Stopping offline mode after every test unregisters listeners; otherwise they would carry
        // state into the next test.
        AppHarness.call(a, "Offline", "stopOffline", "{}");
        ShadowAudioRecord.clearSource();
    }

    /** Saves a config with only the given sections on: name, then extra fields. */
    private void save(String... on) throws Exception {
        JSONObject c = new JSONObject();
        for (String s : new String[] {"gesture", "nightLight", "daylight", "storm", "batteryHeat"}) c.put(s, new JSONObject("{\"enabled\":false}"));
        for (int i = 0; i < on.length; i += 2) c.put(on[i], new JSONObject("{\"enabled\":true" + on[i + 1] + "}"));
        call("saveConfig", "{\"config\":" + c + "}");
    }

    private void start(String... on) throws Exception {
        save(on);
        call("startOffline", "{}");
    }

    private JSONObject call(String method, String options) {
        return AppHarness.data(a, "Offline", method, options);
    }

    /**
     * Advances the clock before building the event, then converts milliseconds to nanoseconds.
     */
    private void send(int type, long dt, float... v) {
        t += dt;
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sm.getDefaultSensor(type))
            .setValues(v).setTimestamp(t * 1_000_000L).build());
    }

    private void accel(long dt, float z) { send(Sensor.TYPE_ACCELEROMETER, dt, 0, 0, z); }

    /**
     * Three readings 300 ms apart, with z at 16, 3 and 16.
     */
    private void shake() { for (float z : new float[] {16, 3, 16}) accel(300, z); }

    /**
     * Idles first so events posted to the loopers are stored before they are read.
     */
    private JSONArray events() throws Exception {
        AppHarness.idle();
        return call("getEvents", "{}").getJSONArray("events");
    }

    /**
     * Event types joined by single spaces in list order, or an empty string when there are none.
     */
    private String kinds() throws Exception {
        StringBuilder s = new StringBuilder();
        JSONArray e = events();
        for (int i = 0; i < e.length(); i++) s.append(' ').append(e.getJSONObject(i).getString("type"));
        return s.toString().trim();
    }

    /**
     * Detail of the final event in the list; throws when the list is empty.
     */
    private String last() throws Exception {
        JSONArray e = events();
        return e.getJSONObject(e.length() - 1).getString("detail");
    }

    private JSONObject readings() { return call("getReadings", "{}").optJSONObject("readings"); }

    private void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        AppHarness.idle();
    }

    /**
     * Minutes since local midnight, from 0 to 1439.
     */
    private static int now() {
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    private static String hm(int m) { return String.format(Locale.US, "%02d:%02d", m / 60, m % 60); }

    /** Night hours from an hour ago to an hour ahead. */
    private static String night() {
        // Adding 1380 modulo 1440 is the same as going back 60 minutes. At 00:30 (30), the window
        // runs from 23:30 to 01:30, across midnight.
        return ",\"from\":\"" + hm((now() + 1380) % 1440) + "\",\"to\":\"" + hm((now() + 60) % 1440) + "\"";
    }

    private BluetoothAdapter bluetooth(String... perms) {
        shadowOf(a.getApplication()).grantPermissions(perms);
        BluetoothAdapter ad = ((BluetoothManager) a.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(ad).setEnabled(true);
        return ad;
    }

    private ScanCallback scanCallback(BluetoothAdapter ad) {
        // Returns the first scan callback the hub registered on the shadow LE scanner.
        return shadowOf(ad.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
    }

    @Test public void shakePatternEndsInSmsWhenGestureSosIsTrue() throws Exception {
        GuardContact c = new GuardContact();
        c.phone = "13800000001";
        GuardStore.setContacts(a, Collections.singletonList(c));
        // The default SmsManager is shared across tests, so any earlier message is cleared first.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        String id = AppHarness.send(a, "Offline", "addListener", "{\"eventName\":\"offlineEvent\"}");
        start("gesture", "");
        shake();
        // With gesture SOS left at its default, a shake logs the gesture event and then an sos
        // event.
        assertEquals("gesture sos", kinds());
        JSONObject ev = AppHarness.answer(id).getJSONObject("data");
        assertEquals("offlineEvent gesture 摇晃求助 检测到摇晃求助手势", ev.getString("type") + " " + ev.getString("kind")
            + " " + ev.getString("title") + " " + ev.getString("text"));
        assertEquals("13800000001", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals(1, call("getDaily", "{\"name\":\"gesture\",\"days\":1}").getJSONArray("series").getJSONObject(0).getInt("value"));
    }

    @Test public void rolloverStillnessAndTremorFromTheAccelerometer() throws Exception {
        // Crash detection with SOS off, the pet section, and breath with a 2 s apnea limit.
        start("crash", ",\"sos\":false", "pet", "", "breath", ",\"apneaSeconds\":2");
        // A gyroscope spin, then an accelerometer reading 20 ms later, then the spin stops; this
        // is read as a suspected rollover.
        send(Sensor.TYPE_GYROSCOPE, 0, 8, 0, 0);
        accel(20, 9.8f);
        send(Sensor.TYPE_GYROSCOPE, 0, 0, 0, 0);
        assertEquals("检测到疑似翻车", last());
        // 300 steady readings 20 ms apart cover 6 s.
        for (int i = 0; i < 300; i++) accel(20, 9.81f);
        // The next 600 readings, 12 s in all, swing ±2 around gravity in 10-sample (200 ms)
        // cycles. The three events are then listed as crash, breath and pet.
        for (int i = 0; i < 600; i++) accel(20, 9.81f + (i % 10 < 5 ? 2 : -2));
        assertEquals("crash breath pet", kinds());
    }

    @Test public void walkGivesReadingsAndNightTripsUntilResetPdr() throws Exception {
        int m0 = now();
        start("pdr", ",\"nightTrips\":2", "nightLight", night() + ",\"alertPerNight\":9", "storm", "");
        send(Sensor.TYPE_ROTATION_VECTOR, 0, 0, 0, -0.70710677f, 0.70710677f);
        send(Sensor.TYPE_LIGHT, 0, 3);
        send(Sensor.TYPE_PRESSURE, 0, 1000);
        // A temperature of 300 tenths of a degree reads back as batteryC 30.
        a.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 300));
        // Each pass is one step, 12 then 8 after 100 ms, with gaps of 0, 1 s and 360 s before the
        // steps. The result is 3 steps, 2.1 distance and a last accel of 8. nightTrips of 2
        // produces one pdr event.
        for (long gap : new long[] {0, 1000, 360_000}) { accel(gap, 12); accel(100, 8); }
        assertEquals("pdr", kinds());
        JSONObject r = readings();
        StringBuilder s = new StringBuilder();
        for (String k : new String[] {"accel", "batteryC", "distance", "hPa", "heading", "lux", "steps"}) s.append(r.get(k)).append(' ');
        assertEquals("8 30 2.1 1000 90 3 3 ", s.toString());
        int first = call("getFamilyPeers", "{}").getInt("firstActiveMin");
        // The first active minute falls within the minutes this test ran.
        assertTrue(first >= m0 && first <= now());
        assertEquals("[\"accelerometer\",\"gyroscope\",\"light\",\"pressure\",\"rotationVector\"]",
            call("getStatus", "{}").getJSONArray("sensors").toString());
        // resetPdr zeroes steps and distance even after offline mode stops, while the pressure
        // reading is kept.
        call("resetPdr", "{}");
        call("stopOffline", "{}");
        r = readings();
        assertEquals("0 0.0 1000", r.getInt("steps") + " " + r.getDouble("distance") + " " + r.getInt("hPa"));
    }

    @Test public void nightLightTripsReachingAlertPerNightAreOneEvent() throws Exception {
        start("nightLight", night() + ",\"alertPerNight\":2");
        // Light off, on and off again, 1 s apart; the reading 61 s later is the second switch-on,
        // which meets alertPerNight of 2.
        for (float lux : new float[] {0, 100, 0}) send(Sensor.TYPE_LIGHT, 1000, lux);
        send(Sensor.TYPE_LIGHT, 61_000, 100);
        assertEquals("今夜开灯已达 2 次", last());
        assertEquals("nightLight", kinds());
    }

    @Test public void daylightUnderHoursAtEndIsOneEvent() throws Exception {
        int m = now();
        start("daylight", ",\"start\":\"00:00\",\"end\":\"" + hm(m + 2) + "\",\"hours\":0.1");
        send(Sensor.TYPE_LIGHT, 0, 500);
        // Ten minutes of bright light inside a window that ends two minutes from now.
        idleFor(600);
        // The window ends now: 10 bright minutes pass 0.1 h, not 1 h.
        save("daylight", ",\"start\":\"00:00\",\"end\":\"" + hm(m) + "\",\"hours\":0.1");
        idleFor(10);
        assertEquals("", kinds());
        // With the goal raised to 1 h, the 10 bright minutes fall short once the window has ended,
        // and one event is logged.
        save("daylight", ",\"start\":\"00:00\",\"end\":\"" + hm(m) + "\",\"hours\":1");
        idleFor(30);
        assertEquals("今天在亮处只待了 10 分钟", last());
        assertEquals("daylight", kinds());
    }

    @Test public void pressureDropAlertsOnceUntilTheStormCooldownEnds() throws Exception {
        start("storm", ",\"dropHpa\":6,\"windowHours\":3,\"cooldownHours\":6");
        // A slow fall over 2 hours, one reading a second.
        for (int i = 0; i <= 7200; i++) send(Sensor.TYPE_PRESSURE, 1000, 1013 - 6.5f * i / 7200);
        assertEquals("storm", kinds());
        // Moving the last alert 7 h back passes the 6 h cooldown, so the next drop alerts again.
        OfflineStore.setLastAlertAt(a, "storm", System.currentTimeMillis() - 7 * 3_600_000L);
        send(Sensor.TYPE_PRESSURE, 60_000, 995);
        assertEquals("storm storm", kinds());
    }

    @Test public void coughFramesFromTheMicrophoneReachCoughPerHour() throws Exception {
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        CountDownLatch done = new CountDownLatch(1);
        int[] frame = {0};
        // Frames alternate silence and a ±16000 square wave, four loud frames among eight. The
        // ninth read returns -1 and releases the latch.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] b, int off, int n, boolean blocking) {
                if (frame[0] == 8) { done.countDown(); return -1; }
                boolean loud = frame[0]++ % 2 == 1;
                for (int i = 0; i < n; i++) b[off + i] = (short) (loud ? (i % 2 == 0 ? 16000 : -16000) : 0);
                return n;
            }
        });
        start("sound", ",\"coughPerHour\":3");
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // The cough count reaching coughPerHour of 3 produces one event.
        assertEquals("一小时内咳嗽已达 3 次", last());
        assertEquals("cough", kinds());
    }

    @Test public void beaconHeardWeakOrNotHeardIsOneEventEachTimeAfterNear() throws Exception {
        BluetoothAdapter ad = bluetooth(Manifest.permission.BLUETOOTH_SCAN);
        start("proximity", ",\"address\":\"AA:BB:CC:DD:EE:01\",\"name\":\"钥匙\",\"farRssi\":-80,\"awaySeconds\":30");
        ScanCallback cb = scanCallback(ad);
        // -60 is near. The first -90 is below farRssi of -80 and logs the weak-signal event, the
        // second -90 logs nothing more, and -60 is near again.
        for (int rssi : new int[] {-60, -90, -90, -60}) cb.onScanResult(1, new ScanResult(ad.getRemoteDevice("AA:BB:CC:DD:EE:01"), null, rssi, 0));
        assertEquals("「钥匙」信号变弱，可能已不在身边", last());
        // 45 s with no scan result exceeds awaySeconds of 30, which logs the second proximity
        // event.
        idleFor(45);
        assertEquals("「钥匙」已经很久没有信号", last());
        assertEquals("proximity proximity", kinds());
    }

    @Test public void batteryHeatAlertsOnceByTheAlertClock() throws Exception {
        start("batteryHeat", "");
        // 44.0, 45.0 and 48.0 °C in a row produce one batteryHeat event.
        for (int tenths : new int[] {440, 450, 480}) {
            a.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, tenths));
        }
        assertEquals("batteryHeat", kinds());
    }

    @Test public void familyPeerAdvertWithoutActivityAfterCheckEnd() throws Exception {
        BluetoothAdapter ad = bluetooth(Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT);
        // A checkEnd of 00:00 places the daily check in the past, so a peer with no activity is
        // reported; 4 s of idling lets advertising and scanning start.
        start("familySync", ",\"checkEnd\":\"00:00\"");
        idleFor(4);
        // The day of year is reduced modulo 256 so it fits in one byte.
        byte day = (byte) (Calendar.getInstance().get(Calendar.DAY_OF_YEAR) % 256);
        // Manufacturer data 0x0CB0: magic, version, the blank code's 0x5A 0xA5, no activity yet, battery 77 %, day.
        ScanRecord rec = ScanRecord.parseFromBytes(new byte[] {11, (byte) 0xFF, (byte) 0xB0, 0x0C, (byte) 0xC8, 1, 0x5A,
            (byte) 0xA5, (byte) 0xFF, (byte) 0xFF, 77, day});
        scanCallback(ad).onScanResult(1, new ScanResult(ad.getRemoteDevice("AA:BB:CC:DD:EE:02"), rec, -50, 0));
        // Idles 6 s so the hub evaluates the received peer advert.
        idleFor(6);
        assertEquals("家人 AA:BB:CC:DD:EE:02 今天还没有活动，电量 77%", last());
        call("stopOffline", "{}");
        // Stopping offline mode also stops the BLE status hub.
        assertFalse(BleStatusHub.getInstance(a).isRunning());
    }

    @Test public void locationsLeavingTheKnownPlaceMakeAStrangerPlaceUntilResetPlaces() throws Exception {
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start("placeMemory", ",\"strangerMinutes\":1");
        LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        long w = System.currentTimeMillis();
        // Fixes a minute apart, as the 60 s request lets them through; the second one is 2 km away.
        double[][] fixes = {{31.0, 0}, {31.02, 60_000}, {31.02, 120_000}};
        for (double[] f : fixes) {
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(f[0]);
            l.setLongitude(121.0);
            l.setTime(w + (long) f[1]);
            l.setElapsedRealtimeNanos((long) f[1] * 1_000_000L);
            shadowOf(lm).simulateLocation(l);
            AppHarness.idle();
        }
        // The new place, after the one-minute strangerMinutes, gives one placeMemory event and one
        // stored place.
        assertEquals("placeMemory", kinds());
        assertEquals(1, readings().getInt("places"));
        call("resetPlaces", "{}");
        assertEquals(0, readings().getInt("places"));
        // The default "x" is not returned, so resetPlaces leaves the key present with an empty
        // value.
        assertEquals("", OfflineStore.getString(a, "places", "x"));
    }

    @Test public void sectionOffStaysSilentUntilSaveConfigTurnsItOnAndStopUnregisters() throws Exception {
        start("storm", "");
        // The gesture section is off, so the shake logs nothing.
        shake();
        assertEquals("", kinds());
        // A new save turns the section on while offline mode keeps running, with no restart.
        save("gesture", ",\"sos\":false");
        shake();
        assertEquals("gesture", kinds());
        assertTrue(call("getStatus", "{}").getBoolean("running"));
        call("stopOffline", "{}");
        assertFalse(call("getStatus", "{}").getBoolean("running"));
        // Stopping removes every sensor listener the hub registered.
        assertTrue(shadowOf(sm).getListeners().isEmpty());
    }
}
