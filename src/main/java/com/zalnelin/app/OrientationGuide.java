/*
 * Reads one phone heading from the fused rotation-vector sensor, maps it to one of eight Chinese
 * compass labels, and reports it through a counted vibration, a spoken phrase and a callback.
 * speakHeading registers a one-shot listener and posts a 4 s timeout on the main looper. A shared
 * one-element flag lets whichever of the two finishes first claim the request, so the later one
 * returns early. vibrateFor repeats the sector arithmetic of cardinal to pick a pulse count and is
 * throttled by a static timestamp shared by every call. speak builds a throwaway TextToSpeech
 * engine per phrase and shuts it down afterwards.
 */
package com.zalnelin.app;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

/**
 * 方向引导。借助系统「旋转向量」(ROTATION_VECTOR) 传感器读出手机朝向(方位角),
 * 把它换成正北/正南/正东/正西等八方向,**震动一下 + 语音**告诉用户现在朝哪个方向。
 *
 * 为什么只用系统传感器、不引新依赖:
 *   Android 自带 SENSOR_ROTATION_VECTOR 融合了加速度计/陀螺/地磁,直接给出相对地理方位角,
 *   精度足够做"大致朝哪边"。配合 SensorManager.getOrientation 就能拿到方位角。**零第三方库**。
 *
 * 用法(原生侧):
 *   OrientationGuide.speakHeading(ctx, cb);   // 一次性:震动 + 报"正北/…"
 *
 * 仅用本机传感器 + 本机 TTS + Vibrator,不联网、不上传。
 */
public final class OrientationGuide {

    private OrientationGuide() {}

    public interface HeadingCallback {
        /** heading: 0-360° (0=正北 90=正东 180=正南 270=正西); label: 正北/正东/… */
        void onHeading(float degrees, String label);
        void onFailed();
    }

    /**
     * 一次性读一个朝向:震动(节奏)+ 语音"前方是正北方向" + 回调。
     * @param ctx 用 applicationContext 即可
     */
    public static void speakHeading(final Context ctx, final HeadingCallback cb) {
        // A null context fails at once, before any sensor lookup.
        if (ctx == null) { if (cb != null) cb.onFailed(); return; }
        SensorManager sm;
        Sensor rotation = null;
        try {
            sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
            if (sm != null) {
                rotation = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            }
        } catch (Exception e) { sm = null; }
        // A device without a rotation-vector sensor, or a service lookup that threw, gets onFailed
        // and nothing is registered.
        if (sm == null || rotation == null) { if (cb != null) cb.onFailed(); return; }

        final SensorManager fsm = sm;
        final Handler handler = new Handler(Looper.getMainLooper());
        // A one-element array so the anonymous listener and the timeout lambda can read and set
        // the same flag.
        final boolean[] done = {false};
        final SensorEventListener listener = new SensorEventListener() {
            @Override public void onSensorChanged(SensorEvent event) {
                if (done[0] || event == null || event.values == null) return;
                try {
                    float[] R = new float[9];
                    float[] orient = new float[3];
                    // The rotation vector becomes a 3x3 matrix, and getOrientation puts the
                    // azimuth in orient[0] as radians in -π..π, so degrees come out in -180..180
                    // and negatives are shifted: -90 becomes 270, which is west.
                    SensorManager.getRotationMatrixFromVector(R, event.values);
                    SensorManager.getOrientation(R, orient);
                    float deg = (float) Math.toDegrees(orient[0]);
                    if (deg < 0) deg += 360f;
                    // The flag is set before unregistering and calling back, so the timeout that
                    // still fires later returns at its first check.
                    done[0] = true;
                    try { fsm.unregisterListener(this); } catch (Exception ignore) {}
                    String label = cardinal(deg);
                    vibrateFor(ctx, deg);                 // 震动一下、节奏按方向区分
                    speak(ctx, "前方是" + label + "方向"); // 语音说清楚
                    if (cb != null) cb.onHeading(deg, label);
                } catch (Exception e) { /* 解析失败就等下一帧 */ }
            }
            @Override public void onAccuracyChanged(Sensor s, int a) { /* ignore */ }
        };

        try {
            fsm.registerListener(listener, rotation, SensorManager.SENSOR_DELAY_UI);
        } catch (Exception e) { if (cb != null) cb.onFailed(); return; }

        // 4 秒内没等到 → 注销监听并放弃
        handler.postDelayed(() -> {
            if (done[0]) return;
            // Claims the request so a late sensor frame is ignored; the caller gets onFailed and
            // no vibration or speech.
            done[0] = true;
            try { fsm.unregisterListener(listener); } catch (Exception ignore) {}
            if (cb != null) cb.onFailed();
        }, 4000L);
    }

    /** 方位角(0-360,0=正北)→ 八方向中文 */
    public static String cardinal(float deg) {
        // Only one full turn is added, so input below -360 stays negative; the remainder then
        // keeps its sign and the check below resets the index to 0.
        float d = deg < 0 ? deg + 360 : deg;
        String[] dirs = {"正北", "东北", "正东", "东南", "正南", "西南", "正西", "西北"};
        // Adding 22.5 centres each 45° sector on its direction: 100° gives 122.5/45 = 2.7, index
        // 2, 正东; 350° gives 372.5 % 360 = 12.5, index 0, 正北.
        int idx = (int) Math.floor(((d + 22.5f) % 360) / 45f);
        if (idx < 0 || idx >= dirs.length) idx = 0;
        return dirs[idx];
    }

    // ===== 震动:下数按方向扇区区分(正北=1 下, 东北=2, 正东=3 … 西北=8) =====
    private static volatile long lastVibrateAtMs = 0;
    private static final long MIN_VIBRATE_INTERVAL_MS = 1500L;

    private static void vibrateFor(Context ctx, float deg) {
        long now = System.currentTimeMillis();
        // Calls within 1.5 s of the last accepted one skip both the event log and the vibration,
        // and the timestamp is shared by all callers.
        if (now - lastVibrateAtMs < MIN_VIBRATE_INTERVAL_MS) return;
        lastVibrateAtMs = now;
        // The cue is logged before the vibrator lookup, so it is recorded even on a phone with no
        // vibrator.
        try { GuardStore.appendEvent(ctx, "orientationCue", cardinal(deg)); } catch (Exception ignore) {}
        try {
            Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            if (v == null) return;
            // 用方向扇区决定下数:正北0 / NE1 / 东2 / SE3 / 南4 / SW5 / 西6 / NW7,再 +1(共 8 下最多)
            int pulses = (int) Math.floor(((deg + 22.5f) % 360) / 45f);
            if (pulses < 0) pulses = 0;
            pulses = Math.min(8, pulses + 1);
            // Entries alternate off and on durations in ms: three pulses give
            // [0,150,150,150,150,150].
            long[] pattern = new long[pulses * 2];
            // The first pulse starts at once; each later one waits 150 ms so the pulses can be counted.
            for (int i = 0; i < pulses; i++) { pattern[i * 2] = i == 0 ? 0 : 150; pattern[i * 2 + 1] = 150; }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A repeat index of -1 plays the waveform once.
                v.vibrate(VibrationEffect.createWaveform(pattern, -1));
            } else {
                v.vibrate(pattern, -1);
            }
        } catch (Exception ignore) { /* 这部机器没马达就算了 */ }
    }

    private static void speak(final Context ctx, final String text) {
        try {
            // A one-element array lets the init listener reach the engine it belongs to; if the
            // listener runs while boxed[0] is still unset, it returns without speaking.
            final TextToSpeech[] boxed = new TextToSpeech[1];
            boxed[0] = new TextToSpeech(ctx.getApplicationContext(), status -> {
                try {
                    TextToSpeech tts = boxed[0];
                    if (tts == null) return;
                    if (status == TextToSpeech.SUCCESS) {
                        try { tts.setLanguage(Locale.CHINA); } catch (Exception e) { /* ignore */ }
                        // The fixed utterance id is passed only because this speak overload
                        // requires one.
                        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "offline-orient");
                        // 报完即关,别常驻占引擎
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            try { tts.stop(); tts.shutdown(); } catch (Exception e) { /* ignore */ }
                        }, 6000L);
                    } else {
                        // A failed engine init is shut down at once so the engine is released.
                        try { tts.shutdown(); } catch (Exception e) { /* ignore */ }
                    }
                } catch (Exception e) { /* ignore */ }
            });
        } catch (Exception e) { /* ignore */ }
    }
}
