/*
 * Exercises the DeviceBridge plugin end to end through AppHarness: each test launches
 * MainActivity, sends calls as the page would, drives the Robolectric shadows of system services,
 * then checks both the answer and the shadow's recorded state. Calls that wait on a system
 * callback are sent with send(); the test fires the callback by hand, and idle() runs the loopers
 * before answer() reads the result. Calls that answer at once go through data(), which throws on
 * an unsuccessful answer, so refusals such as a missing permission or sensor are successes
 * carrying a reason string.
 */
package com.zalnelin.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class DeviceBridgePluginTest {

    /**
     * Shorthand for a DeviceBridge call that must succeed.
     */
    private static JSONObject data(MainActivity a, String method, String options) {
        return AppHarness.data(a, "DeviceBridge", method, options);
    }

    @Test
    public void ttsSpeaksQueuedTextOnceTheEngineIsReady() throws Exception {
        // Registered before launch so the shadow engine reports this locale as available.
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
        MainActivity a = AppHarness.launch();
        String id = AppHarness.send(a, "DeviceBridge", "ttsSpeak", "{\"text\":\"该吃药了\"}");
        AppHarness.idle();
        // Before the engine reports init, the call has no answer yet, so the text is held.
        assertNull(AppHarness.answer(id));
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Init success is fired by hand; the held text is then spoken.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        AppHarness.idle();
        assertEquals("该吃药了", tts.getLastSpokenText());
        // The answer arrives only once the progress listener reports a start, here for utterance
        // id db-1.
        tts.getUtteranceProgressListener().onStart("db-1");
        AppHarness.idle();
        assertTrue(AppHarness.answer(id).getJSONObject("data").getBoolean("ok"));
    }

    @Test
    public void clipboardShareOrientationAndDeviceInfo() throws Exception {
        MainActivity a = AppHarness.launch();
        assertTrue(data(a, "writeClipboard", "{\"text\":\"药盒\"}").getBoolean("ok"));
        assertEquals("药盒", data(a, "readClipboard", "{}").getString("text"));

        assertTrue(data(a, "shareText", "{\"title\":\"分享\",\"text\":\"你好\"}").getBoolean("ok"));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share is wrapped in a chooser; the inner intent carries the text.
        assertEquals("你好", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(data(a, "setOrientation", "{\"mode\":\"landscape\"}").getBoolean("ok"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        // The configuration is switched to landscape before the read, so the check does not rely
        // on the requested orientation being applied.
        RuntimeEnvironment.setQualifiers("+land");
        assertEquals("landscape", data(a, "getOrientation", "{}").getString("orientation"));

        JSONObject info = data(a, "getDeviceInfo", "{}");
        // One string compares brand, model and the SDK level 35 the test runs under.
        assertEquals(Build.BRAND + " " + Build.MODEL + " 35",
            info.getString("brand") + " " + info.getString("model") + " " + info.getInt("sdkInt"));
    }

    @Test
    public void notifyTestNeedsTheNotificationPermission() throws Exception {
        MainActivity a = AppHarness.launch();
        // Without POST_NOTIFICATIONS the call refuses; after the grant, notification 2001 is
        // posted with the title in its extras.
        assertEquals("没有通知权限", data(a, "notifyTest", "{\"title\":\"测试\"}").getString("reason"));
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(data(a, "notifyTest", "{\"title\":\"测试\",\"body\":\"内容\"}").getBoolean("ok"));
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("测试", shadowOf(nm).getNotification(2001).extras.getString("android.title"));
    }

    @Test
    public void lightAndMotionReadOneEventOrReportTheMissingSensor() throws Exception {
        MainActivity a = AppHarness.launch();
        // With no sensors registered, both reads refuse at once with a reason.
        assertEquals("本机没有光线传感器", data(a, "readLight", "{}").getString("reason"));
        assertEquals("本机没有加速度/陀螺仪传感器", data(a, "readMotion", "{}").getString("reason"));

        SensorManager sm = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(light);
        shadowOf(sm).addSensor(accel);
        // Both reads are sent and idled before any event, so their listeners are registered when
        // the events arrive.
        String lux = AppHarness.send(a, "DeviceBridge", "readLight", "{}");
        String motion = AppHarness.send(a, "DeviceBridge", "readMotion", "{}");
        AppHarness.idle();
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(light)
            .setValues(new float[] {120f}).setTimestamp(1L).build());
        // Only the accelerometer exists: its first event completes the read.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel)
            .setValues(new float[] {1f, 2f, 9.5f}).setTimestamp(2L).build());
        AppHarness.idle();
        assertEquals(120.0, AppHarness.answer(lux).getJSONObject("data").getDouble("lux"), 0.01);
        JSONObject m = AppHarness.answer(motion).getJSONObject("data");
        assertEquals(9.5, m.getDouble("az"), 0.01);
        // No gyroscope exists, so gx reads 0.
        assertEquals(0.0, m.getDouble("gx"), 0.0);
    }

    @Test
    public void biometricNeedsASecureLockAndReportsTheCredentialResult() throws Exception {
        MainActivity a = AppHarness.launch();
        // Availability follows the keyguard: false until the shadow reports a secure device.
        assertFalse(data(a, "biometricAvailable", "{}").getBoolean("available"));
        KeyguardManager km = (KeyguardManager) a.getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(km).setIsDeviceSecure(true);
        assertTrue(data(a, "biometricAvailable", "{}").getBoolean("available"));

        int[] results = {Activity.RESULT_OK, Activity.RESULT_CANCELED};
        boolean[] oks = {true, false};
        // Each round starts the confirm-credential activity; RESULT_OK must answer ok true and
        // RESULT_CANCELED ok false.
        for (int i = 0; i < 2; i++) {
            String id = AppHarness.send(a, "DeviceBridge", "biometricTest", "{}");
            AppHarness.idle();
            Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
            assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, started.getAction());
            shadowOf(a).receiveResult(started, results[i], null);
            AppHarness.idle();
            assertEquals(oks[i], AppHarness.answer(id).getJSONObject("data").getBoolean("ok"));
        }
    }

    @Test
    public void speechTestReturnsTheBestResultOrReportsNoService() throws Exception {
        MainActivity a = AppHarness.launch();
        // No service resolves for the recognition interface, so the call refuses without starting
        // a recognizer.
        assertEquals("本机没有可用的语音识别服务", data(a, "speechTest", "{}").getString("reason"));

        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "com.example.asr";
        service.serviceInfo.name = "Asr";
        // Once a service resolves for RecognitionService.SERVICE_INTERFACE, the call goes on and
        // waits for results.
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), service);
        String id = AppHarness.send(a, "DeviceBridge", "speechTest", "{}");
        AppHarness.idle();
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("我很好", "我很少")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        AppHarness.idle();
        // Of the two hypotheses, the first in the results list is returned.
        assertEquals("我很好", AppHarness.answer(id).getJSONObject("data").getString("text"));
    }

    @Test
    public void bleAvailableNeedsConnectPermission() throws Exception {
        MainActivity a = AppHarness.launch();
        // Without BLUETOOTH_CONNECT the call refuses; after the grant, an enabled adapter reports
        // enabled true.
        assertEquals("需要蓝牙权限", data(a, "bleAvailable", "{}").getString("reason"));
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertTrue(data(a, "bleAvailable", "{}").getBoolean("enabled"));
    }

    @Test
    public void dialSmsAndMailOpenTheirApps() throws Exception {
        MainActivity a = AppHarness.launch();
        // A number of only spaces is refused, while " 10086 " is trimmed into tel:10086.
        assertEquals("没有可拨打的号码", data(a, "dial", "{\"number\":\"  \"}").getString("reason"));
        assertTrue(data(a, "dial", "{\"number\":\" 10086 \"}").getBoolean("ok"));
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL + " tel:10086", dial.getAction() + " " + dial.getData());

        assertTrue(data(a, "composeSms", "{\"number\":\"10086\",\"text\":\"回家了\"}").getBoolean("ok"));
        Intent sms = shadowOf(a).getNextStartedActivity();
        // The SMS intent uses an smsto uri with the text in the sms_body extra.
        assertEquals("smsto:10086 回家了", sms.getData() + " " + sms.getStringExtra("sms_body"));

        assertTrue(data(a, "composeMail", "{\"to\":\"a@b.cn\"}").getBoolean("ok"));
        assertEquals("mailto:a@b.cn", shadowOf(a).getNextStartedActivity().getData().toString());
    }

    @Test
    public void vibrateBeepFullscreenAndKeepScreenOn() throws Exception {
        MainActivity a = AppHarness.launch();
        assertTrue(data(a, "vibrateTest", "{}").getBoolean("ok"));
        Vibrator v = (Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE);
        // The vibrator receives the pattern 0, 600, 300 and vibrateStop cancels it.
        assertArrayEquals(new long[] {0, 600, 300}, shadowOf(v).getPattern());
        assertTrue(data(a, "vibrateStop", "{}").getBoolean("ok"));
        assertTrue(shadowOf(v).isCancelled());

        assertTrue(data(a, "beep", "{}").getBoolean("ok"));
        ShadowToneGenerator.Tone tone = ShadowToneGenerator.getPlayedTones().get(0);
        // beep plays TONE_PROP_BEEP for 600 ms.
        assertEquals(ToneGenerator.TONE_PROP_BEEP + " 600", tone.type() + " " + tone.duration().toMillis());

        assertTrue(data(a, "setFullscreen", "{\"on\":true}").getBoolean("ok"));
        // Fullscreen sets swipe-to-reveal behavior for the system bars on the insets controller.
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
            a.getWindow().getInsetsController().getSystemBarsBehavior());

        int keep = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        assertTrue(data(a, "keepScreenOn", "{\"on\":true}").getBoolean("ok"));
        // FLAG_KEEP_SCREEN_ON is set by on true and cleared again by on false.
        assertTrue((a.getWindow().getAttributes().flags & keep) != 0);
        assertTrue(data(a, "keepScreenOn", "{\"on\":false}").getBoolean("ok"));
        assertEquals(0, a.getWindow().getAttributes().flags & keep);
    }
}
