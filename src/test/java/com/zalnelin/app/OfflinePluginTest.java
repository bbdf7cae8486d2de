/*
 * Exercises the "Offline" plugin methods end to end under Robolectric, each test driving a call
 * through the harness and checking either the returned data or the stores and system shadows it
 * touches. Tests that answer at once use d(); tests whose answer arrives after camera frames,
 * sensor events or a permission dialog send the call, feed the input through a shadow, advance the
 * clock with later(), and only then read the answer by its id. The eye-care reader and BLE hub are
 * stopped after every test, so a test never inherits a running reader from the one before.
 */
package com.zalnelin.app;

import static android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
import static android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
import static android.media.AudioManager.STREAM_ALARM;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.FaceDetector;
import android.os.Vibrator;
import android.provider.Telephony;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OfflinePluginTest {
    /**
     * Fresh application and activity for each test, set in start() before any test body runs.
     */
    Application app;
    MainActivity a;

    @Before public void start() { app = RuntimeEnvironment.getApplication(); a = AppHarness.launch(); }

    /**
     * Stops both process-wide readers, so a camera or BLE scan started in one test is not still
     * running in the next.
     */
    @After public void stop() {
        EyeCareReader.getInstance(app).stop();
        BleStatusHub.getInstance(app).stop();
    }

    /**
     * Calls a plugin method synchronously and returns only its data object, so it suits methods
     * that answer before the harness goes idle.
     */
    JSONObject d(String method, String options) { return AppHarness.data(a, "Offline", method, options); }

    /**
     * Moves the Robolectric clock forward and then runs whatever became due, which is how timeouts
     * and delayed restores fire without real waiting.
     */
    static void later(int seconds) { ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds)); AppHarness.idle(); }

    /**
     * Registers a fake camera with the given facing, so code that looks up a back or front camera
     * finds one at this id.
     */
    static void camera(int id, int facing) {
        Camera.CameraInfo ci = new Camera.CameraInfo();
        ci.facing = facing;
        ShadowCamera.addCameraInfo(id, ci);
    }

    @Test
    public void getConfigFallsBackToDefaultAndSaveConfigStores() throws Exception {
        // With nothing stored, the default config comes back with enabled set to false.
        assertFalse(d("getConfig", "{}").getJSONObject("config").getBoolean("enabled"));
        // Stores unparsable JSON, so the next read has to fall back to the full default config.
        OfflineStore.setConfigJson(app, "{bad");
        assertEquals("找手机", d("getConfig", "{}").getJSONObject("config").getJSONObject("findPhone").getString("keyword"));
        assertTrue(d("saveConfig", "{\"config\":{\"enabled\":true}}").getBoolean("ok"));
        // The saved object is returned exactly as stored, with no default keys merged back in.
        assertEquals("{\"enabled\":true}", d("getConfig", "{}").getJSONObject("config").toString());
    }

    @Test
    public void eventsHonourLimitAndClearAndDailyGivesSeries() throws Exception {
        for (String t : new String[] {"a", "b", "c"}) GuardStore.appendEvent(app, t, "");
        // A limit of 2 over events a, b, c keeps the newest two, oldest first, so index 1 is "c".
        JSONArray e = d("getEvents", "{\"limit\":2}").getJSONArray("events");
        assertEquals(2, e.length());
        assertEquals("c", e.getJSONObject(1).getString("type"));
        d("clearEvents", "{}");
        assertEquals(0, d("getEvents", "{}").getJSONArray("events").length());
        OfflineStore.bumpDailyCount(app, "cough");
        OfflineStore.bumpDailyCount(app, "cough");
        // Three days ending today, oldest first: index 2 is today with 2 bumps, index 1 is
        // yesterday with nothing recorded and so 0.
        JSONArray s = d("getDaily", "{\"name\":\"cough\",\"days\":3}").getJSONArray("series");
        assertEquals(OfflineStore.today(app), s.getJSONObject(2).getString("date"));
        assertEquals(2, s.getJSONObject(2).getInt("value"));
        assertEquals(0, s.getJSONObject(1).getInt("value"));
        // Without "days" the series is seven entries long.
        assertEquals(7, d("getDaily", "{\"name\":\"cough\"}").getJSONArray("series").length());
    }

    @Test
    public void findPhoneTestRingsThenRestores() throws Exception {
        AudioManager am = a.getSystemService(AudioManager.class);
        // Volume before any ring, so the check at the end can confirm it is put back.
        int vol = am.getStreamVolume(STREAM_ALARM);
        assertTrue(d("findPhoneTest", "{}").getBoolean("ok"));
        // While ringing, the alarm stream is pushed to its maximum.
        assertEquals(am.getStreamMaxVolume(STREAM_ALARM), am.getStreamVolume(STREAM_ALARM));
        // a second ring while the first runs still ends at the volume from before the first
        assertTrue(d("findPhoneTest", "{}").getBoolean("ok"));
        ShadowVibrator v = shadowOf(a.getSystemService(Vibrator.class));
        // The vibration pattern has 16 entries, as Android's alternating delay and on-time
        // timings.
        assertEquals(16, v.getPattern().length);
        assertNotNull(shadowOf(a.getSystemService(NotificationManager.class)).getNotification(FindPhoneReceiver.NOTIFY_ID));
        // Ten seconds later the ring must have ended: vibration cancelled and volume restored to
        // the level saved before the first call.
        later(10);
        assertTrue(v.isCancelled());
        assertEquals(vol, am.getStreamVolume(STREAM_ALARM));
    }

    @Test
    public void measureHeartRateCountsPulseInPreviewFrames() throws Exception {
        // A back camera must exist for the reading to start.
        camera(0, CAMERA_FACING_BACK);
        String id = AppHarness.send(a, "Offline", "measureHeartRate", "{}");
        // A second measurement while one is running answers at once with bpm -1, not a second
        // reading.
        String again = AppHarness.send(a, "Offline", "measureHeartRate", "{}");
        AppHarness.idle();
        assertEquals(-1, AppHarness.answer(again).getJSONObject("data").getInt("bpm"));
        // The reader's own camera object, so preview frames can be pushed into it through its
        // shadow.
        Camera cam = ReflectionHelpers.getField(PpgHeartReader.getInstance(app), "camera");
        // frames are stamped with the wall clock: a 800 ms pulse over 6 real seconds
        long t0 = System.currentTimeMillis();
        // About 25 frames a second, one every 40 ms, until six seconds of wall time have passed.
        for (long t = 0; t < 6000; t = System.currentTimeMillis() - t0) {
            byte[] f = new byte[8];
            // Every byte of the frame carries the same brightness, swinging 40 above and below 128
            // with an 800 ms period.
            Arrays.fill(f, (byte) (128 + 40 * Math.sin(t * 2 * Math.PI / 800)));
            shadowOf(cam).invokePreviewCallback(f);
            Thread.sleep(40);
        }
        // Advances past the reading's window so it finishes and posts its answer.
        later(15);
        JSONObject r = AppHarness.answer(id).getJSONObject("data");
        assertTrue(r.getBoolean("ok"));
        // An 800 ms beat is 60000 / 800 = 75 beats a minute, accepted within 12 either way.
        assertEquals(75, r.getInt("bpm"), 12);
    }

    @Test
    public void getHeadingNamesRotationVectorDirection() throws Exception {
        SensorManager sm = a.getSystemService(SensorManager.class);
        // Only a rotation vector sensor is registered, so the heading has to come from it.
        Sensor s = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sm).addSensor(s);
        String id = AppHarness.send(a, "Offline", "getHeading", "{}");
        AppHarness.idle();
        // turned 90 degrees clockwise about the vertical axis: facing east
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(s)
            .setValues(new float[] {0, 0, -0.7071068f, 0.7071068f}).setTimestamp(1).build());
        // The values are x, y, z, then the scalar part: z = -sin 45° and w = cos 45° describe a
        // 90° turn about the vertical axis.
        AppHarness.idle();
        JSONObject r = AppHarness.answer(id).getJSONObject("data");
        assertEquals("正东", r.getString("label"));
        // The heading is in degrees and must be within half a degree of 90.
        assertEquals(90, r.getDouble("heading"), 0.5);
        // east is three pulses with gaps between them
        assertArrayEquals(new long[] {0, 150, 150, 150, 150, 150}, shadowOf(a.getSystemService(Vibrator.class)).getPattern());
    }

    /** 设备的人脸检测：灰色画面里有一张脸，两眼间距为帧宽的 1/4。 */
    @Implements(FaceDetector.class)
    public static class OneFace {
        /**
         * Frame width saved by fft_detect so that fft_get_face can size the eye distance from it.
         */
        int w;
        /**
         * Replaces the native detector: one face is reported only when the centre pixel's red and
         * blue are both within 8 of 90, a mid grey.
         */
        @Implementation protected int fft_detect(Bitmap b) {
            w = b.getWidth();
            int c = b.getPixel(w / 2, b.getHeight() / 2);
            return Math.abs(Color.red(c) - 90) < 8 && Math.abs(Color.blue(c) - 90) < 8 ? 1 : 0;
        }
        /**
         * Sets the eye spacing to a quarter of the frame width, e.g. 160 px for a 640 px wide
         * bitmap.
         */
        @Implementation protected void fft_get_face(FaceDetector.Face f, int i) { ReflectionHelpers.setField(f, "mEyesDist", w / 4f); }
    }

    @Test
    @Config(shadows = OneFace.class)
    public void eyeCareNeedsCameraThenSamplesFrameWithHint() throws Exception {
        // Without the camera permission, starting eye care fails.
        assertFalse(d("startEyeCare", "{}").getBoolean("ok"));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        camera(0, CAMERA_FACING_FRONT);
        assertTrue(d("startEyeCare", "{}").getBoolean("ok"));
        Camera cam = ReflectionHelpers.getField(EyeCareReader.getInstance(app), "camera");
        // Two seconds let the reader open the camera and set its preview size before a frame is
        // sent.
        later(2);
        // Sized as an NV21 frame for 640 x 480: a luma plane of width × height bytes, then half
        // that again for chroma.
        byte[] f = new byte[640 * 480 * 3 / 2];
        Arrays.fill(f, (byte) 90);
        Camera.Size ps = cam.getParameters().getPreviewSize();
        Arrays.fill(f, ps.width * ps.height, f.length, (byte) 128); // grey: no colour in the chroma
        shadowOf(cam).invokePreviewCallback(f);
        JSONObject s = d("getEyeCare", "{}").getJSONObject("sample");
        // Brightness is the luma fill value of 90.
        assertEquals(90, s.getInt("brightness"));
        // The distance comes from the detected eye spacing and falls within 0.01 of 24.4 cm, close
        // enough to trigger the too-close hint.
        assertEquals(24.4, s.getDouble("distanceCm"), 0.01);
        assertEquals("离得太近了，把手机拿远一点", s.getString("hint"));
        // the camera is released on the reader's own thread, which then quits
        Thread worker = ReflectionHelpers.getField(EyeCareReader.getInstance(app), "thread");
        // Stopping hands the release to the worker thread; join waits up to five seconds for it to
        // finish before the camera is checked.
        d("stopEyeCare", "{}");
        worker.join(5000);
        assertTrue(shadowOf(cam).isReleased());
    }

    @Test
    public void familyPeersListHeardPeerUntilCleared() throws Exception {
        // Advertise, scan and connect permissions plus an enabled adapter are needed before the
        // hub will start.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bt).setEnabled(true);
        BleStatusHub hub = BleStatusHub.getInstance(app);
        hub.start("", 510, 0, null);
        AppHarness.idle();
        // Five seconds let the hub begin scanning, so its scan callback field is set.
        later(5);
        // The hub's own scan callback, called directly to simulate hearing a nearby device.
        ScanCallback cb = ReflectionHelpers.getField(hub, "scanCb");
        // blank code 0x5A 0xA5, first active 0x021E = 542, battery 77
        byte[] ad = {11, -1, (byte) 0xB0, 0x0C, (byte) 0xC8, 1, 0x5A, (byte) 0xA5, 0x1E, 2, 77, 0};
        // An RSSI of -60 dBm from a fixed address, so the peer entry can be matched by that
        // address.
        cb.onScanResult(1, new ScanResult(bt.getRemoteDevice("AA:BB:CC:DD:EE:FF"), ScanRecord.parseFromBytes(ad), -60, 0));
        JSONObject p = d("getFamilyPeers", "{}");
        assertTrue(p.getBoolean("running"));
        JSONObject peer = p.getJSONArray("peers").getJSONObject(0);
        assertEquals("AA:BB:CC:DD:EE:FF", peer.getString("address"));
        // 542 minutes is 9 × 60 + 2, i.e. 09:02.
        assertEquals(542, peer.getInt("firstActiveMin"));
        assertEquals(77, peer.getInt("battery"));
        // Clearing empties the peer list while the hub keeps running.
        d("clearFamilyPeers", "{}");
        assertEquals(0, d("getFamilyPeers", "{}").getJSONArray("peers").length());
    }

    @Test
    public void requestAppPermissionsAsksEachKnownKeyOnce() throws Exception {
        // An unknown key alone asks for nothing and answers at once with an empty granted map.
        assertEquals(0, d("requestAppPermissions", "{\"which\":[\"x\"]}").getJSONObject("granted").length());
        // Duplicates collapse and unknown keys are dropped, so the dialog lists CAMERA once.
        String id = AppHarness.send(a, "Offline", "requestAppPermissions", "{\"which\":[\"camera\",\"x\",\"camera\"]}");
        AppHarness.idle();
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, req.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Feeds the dialog result back; the answer maps the app's own key "camera", not the
        // Android permission name.
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[] {0});
        AppHarness.idle();
        assertEquals("{\"camera\":true}", AppHarness.answer(id).getJSONObject("data").getJSONObject("granted").toString());
    }

    /**
     * Builds an incoming-SMS broadcast with one raw PDU whose message text is UTF-16BE, so the
     * receiver decodes it like a real 3GPP message.
     */
    static Intent sms(String text) {
        byte[] ud = text.getBytes(StandardCharsets.UTF_16BE);
        // SMS-DELIVER from 1234, UCS2 (DCS 0x08)
        byte[] head = {0, 4, 4, (byte) 0x81, 0x21, 0x43, 0, 8, 0x42, 0x10, 0x10, 0x21, 0x43, 0x65, 0, (byte) ud.length};
        // The header is followed directly by the text bytes; the header's last byte is the text
        // length in bytes.
        byte[] pdu = Arrays.copyOf(head, head.length + ud.length);
        System.arraycopy(ud, 0, pdu, head.length, ud.length);
        return new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", new Object[] {pdu}).putExtra("format", "3gpp");
    }

    @Test
    public void findPhoneSmsRingsAndLogsUnlessDisabled() throws Exception {
        ShadowVibrator v = shadowOf(app.getSystemService(Vibrator.class));
        // Find-phone is switched off, so a matching SMS must log nothing and not vibrate.
        OfflineStore.setConfigJson(app, "{\"findPhone\":{\"enabled\":false}}");
        app.sendBroadcast(sms("请帮我找手机"));
        AppHarness.idle();
        assertEquals(0, GuardStore.getEvents(app, 0).length());
        assertFalse(v.isVibrating());
        // Clearing the stored config returns to defaults, under which find-phone reacts to the
        // keyword.
        OfflineStore.setConfigJson(app, null);
        app.sendBroadcast(sms("请帮我找手机"));
        AppHarness.idle();
        JSONArray e = GuardStore.getEvents(app, 0);
        assertEquals("findPhone", e.getJSONObject(0).getString("type"));
        // The SMS match is logged first and the ring second.
        assertEquals("findPhoneRing", e.getJSONObject(1).getString("type"));
        // A pattern of 32 entries, twice the length of the test ring's.
        assertEquals(32, v.getPattern().length);
    }
}
