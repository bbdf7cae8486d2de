/*
 * Runs offline monitoring as a process-wide singleton. While started, it wires sensor, battery,
 * microphone, location and BLE inputs to their detector objects according to the offline config.
 * start, stop and refresh are synchronized and pair apply with release: a config change is picked
 * up by tearing everything down and rebuilding, and only the step counter carries over. Sensor,
 * location and tick callbacks run on the main looper, while audio frames are handled on a separate
 * reader thread. Latest readings live in one JSON object under its own lock and are saved on each
 * tick and on release.
 */
package com.zalnelin.app;

import android.Manifest;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.zalnelin.app.OfflineDetectors.CrashGuard;
import com.zalnelin.app.OfflineDetectors.LightNight;
import com.zalnelin.app.OfflineDetectors.Pdr;
import com.zalnelin.app.OfflineDetectors.PeriodicVibration;
import com.zalnelin.app.OfflineDetectors.PressureStorm;
import com.zalnelin.app.OfflineDetectors.ShakeGesture;
import com.zalnelin.app.OfflineDetectors.SoundScene;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 离线守护引擎（单例）：运行时按离线配置（OfflineStore.getConfigJson；缺配置或缺节按
 * OfflinePlugin.DEFAULT_CONFIG_JSON）把传感器、电池、麦克风、定位与 BLE 接到各检测器。
 * 每次检测都走同一条事件路径 fire()；各读数存入 OfflineStore，停着也能读。
 */
public final class OfflineHub implements SensorEventListener {

    private static final long HOUR = 3_600_000L;
    /** 定时检查：日照累计、信标久未听到、读数落盘。 */
    private static final long TICK_MS = 10_000;
    /** 这么久没有步子后再走，算一次新的起夜。 */
    private static final long IDLE_MS = 5 * 60_000L;
    /** 打鼾 / 厨房声音的连续段里，允许的最长停顿。 */
    private static final long GAP_MS = 60_000;
    /** 打鼾连续这么久算一次事件。 */
    private static final long SNORE_MS = 60_000;
    /** 麦克风 16 kHz，每帧 100 ms。 */
    private static final int RATE = 16_000, FRAME = 1_600;

    /**
     * TYPES and NAMES are parallel arrays, and the want array in apply follows the same order.
     */
    private static final int[] TYPES = { Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_LIGHT,
        Sensor.TYPE_PRESSURE, Sensor.TYPE_ROTATION_VECTOR };
    private static final String[] NAMES = { "accelerometer", "gyroscope", "light", "pressure", "rotationVector" };
    /**
     * DEF backs every lookup in b, n and str. A key missing from both the stored section and DEF
     * yields the opt* default: false, NaN or an empty string.
     */
    private static final JSONObject DEF = parse(OfflinePlugin.DEFAULT_CONFIG_JSON);

    /**
     * volatile so that isRunning can read it without taking the class lock.
     */
    private static volatile OfflineHub instance;

    private final Context app;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * readings is its own lock because put is called from the mic thread as well as the main
     * thread.
     */
    private final JSONObject readings;
    private volatile boolean running;
    /**
     * cfg starts as DEF, so lookups before apply use defaults. It is volatile because the mic
     * thread reads it through b and n.
     */
    private volatile JSONObject cfg = DEF;

    // Each detector is null while its section is off.
    private ShakeGesture shake;
    private CrashGuard crash;
    private PeriodicVibration pet, breath;
    private Pdr pdr;
    private LightNight night;
    private PressureStorm storm;
    private long stormNextMs;
    private PlaceMemory places;
    private float[] gyro = new float[3];
    private float lux;
    /**
     * lastStepMs starts at -IDLE_MS, so the first step after start always counts as the start of a
     * new walk.
     */
    private long lastStepMs = -IDLE_MS, lastTick;

    private volatile AudioRecord mic;
    private SoundScene scene;
    private ArrayDeque<Long> coughs;
    private long[] snore, kitchen;
    private long quietSince;
    private boolean quietFired;

    private BluetoothLeScanner scanner;
    /**
     * Written by the scan callback and read by the tick, hence volatile.
     */
    private volatile boolean near;
    private volatile long heardAt;

    private OfflineHub(Context ctx) {
        app = ctx.getApplicationContext();
        // Readings are loaded at construction, so a snapshot taken before start returns the last
        // saved values.
        readings = parse(OfflineStore.getReadingsJson(app));
    }

    public static synchronized OfflineHub getInstance(Context ctx) {
        // Only the application context is kept, so any Context works as the argument.
        if (instance == null) instance = new OfflineHub(ctx);
        return instance;
    }

    public static boolean isRunning() {
        OfflineHub h = instance;
        return h != null && h.running;
    }

    /** 本机有的输入：accelerometer / gyroscope / light / pressure / rotationVector。 */
    public static List<String> availableSensors(Context ctx) {
        List<String> out = new ArrayList<>();
        SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        for (int i = 0; i < TYPES.length; i++) if (sm.getDefaultSensor(TYPES[i]) != null) out.add(NAMES[i]);
        return out;
    }

    /** 各输入的最新读数；未运行时为上次存下的值。 */
    public static JSObject snapshot(Context ctx) {
        // Reparsing under the lock returns a detached copy that later puts do not change.
        OfflineHub h = getInstance(ctx);
        synchronized (h.readings) {
            try { return new JSObject(h.readings.toString()); } catch (Exception e) { return new JSObject(); }
        }
    }

    /** 清零步数与距离（运行中的 Pdr 与存下的读数）。 */
    public static void resetPdr(Context ctx) {
        OfflineHub h = getInstance(ctx);
        // When pdr is off, only the stored step and distance readings are zeroed.
        if (h.pdr != null) h.pdr.reset();
        h.put("steps", 0);
        h.put("distance", 0);
        h.saveReadings();
    }

    /** 清空据点记忆（运行中的 PlaceMemory 与存下的 JSON）。 */
    public static void resetPlaces(Context ctx) {
        OfflineHub h = getInstance(ctx);
        if (h.places != null) h.places.reset();
        OfflineStore.putString(ctx, "places", "");
        h.put("places", 0);
        h.saveReadings();
    }

    /** 今天第一次走步或动作的分钟（0..1439），还没有时 -1。 */
    public static int localFirstActiveMinute(Context ctx) {
        // markActive writes this key, and it is keyed by day, so yesterday's value is never
        // returned.
        return (int) OfflineStore.getLong(ctx, "firstActive:" + OfflineStore.today(ctx), -1);
    }

    public synchronized void start() {
        // A second start while running does nothing.
        if (running) return;
        running = true;
        apply();
    }

    public synchronized void stop() {
        running = false;
        release();
    }

    /** 运行中时按刚保存的配置重建。 */
    public synchronized void refresh() {
        if (!running) return;
        // Every detector except Pdr is rebuilt, so their in-memory state is lost on each refresh.
        release();
        apply();
    }

    private void apply() {
        String json = OfflineStore.getConfigJson(app);
        // A missing or empty store uses the defaults. An unparsable string becomes an empty
        // object, so every section falls back to DEF through sec.
        cfg = parse(json == null || json.isEmpty() ? OfflinePlugin.DEFAULT_CONFIG_JSON : json);
        // cooldownSeconds becomes milliseconds: 2.5 gives 2500.
        shake = on("gesture") ? new ShakeGesture(shakeCount(str("gesture", "preset")), 1500,
            (float) n("gesture", "amplitude"), (long) (n("gesture", "cooldownSeconds") * 1000)) : null;
        crash = on("crash") ? new CrashGuard((float) n("crash", "impactG"), (float) n("crash", "gyro"), 30_000) : null;
        pet = on("pet") ? new PeriodicVibration(PeriodicVibration.MODE_SEIZURE, 3000, 3f, 3f, 8f, 5000, 60_000) : null;
        breath = on("breath") ? new PeriodicVibration(PeriodicVibration.MODE_BREATH, 10_000, 0.02f, 0.1f, 0.7f,
            (long) (n("breath", "apneaSeconds") * 1000), 60_000) : null;
        // The step counter survives a refresh, so saving the config does not zero the day's steps.
        pdr = on("pdr") ? (pdr != null ? pdr : new Pdr(11f, 9f, 300, 0.7f)) : null;
        // The first argument is a quarter of brightLux: a brightLux of 40 passes 10 and 40.
        night = on("nightLight") ? new LightNight((float) n("nightLight", "brightLux") / 4, (float) n("nightLight", "brightLux"), 60_000) : null;
        storm = on("storm") ? new PressureStorm((long) (n("storm", "windowHours") * HOUR), (float) n("storm", "dropHpa")) : null;
        // Resetting stormNextMs lets the first pressure sample reach the new PressureStorm at
        // once. Resetting near means a beacon must be heard again before an away alert can fire.
        stormNextMs = 0;
        near = false;
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer always runs: it also marks the day's first movement for family phones.
        boolean[] want = { true, crash != null, night != null || on("daylight"), storm != null, pdr != null };
        for (int i = 0; i < TYPES.length; i++) {
            Sensor s = sm.getDefaultSensor(TYPES[i]);
            // Passing the main handler makes onSensorChanged run on the main thread.
            if (want[i] && s != null) sm.registerListener(this, s, SensorManager.SENSOR_DELAY_GAME, main);
        }
        // ACTION_BATTERY_CHANGED is sticky, so the receiver gets the current temperature right
        // after registering.
        quietly(() -> app.registerReceiver(battery, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)));
        if (on("sound") && granted(Manifest.permission.RECORD_AUDIO)) quietly(this::startMic);
        if (on("placeMemory") && granted(Manifest.permission.ACCESS_FINE_LOCATION)) quietly(this::startLocation);
        // BLUETOOTH_SCAN exists only from API 31; below that, no permission check is made here.
        if (on("proximity") && (Build.VERSION.SDK_INT < 31 || granted(Manifest.permission.BLUETOOTH_SCAN))) quietly(this::startScan);
        if (on("familySync")) {
            BleStatusHub.getInstance(app).start(str("familySync", "code"), hm("familySync", "checkEnd"),
                (long) (n("familySync", "cooldownHours") * HOUR),
                (address, battery) -> fire("familySync", "家人未活动", "家人 " + address + " 今天还没有活动，电量 " + battery + "%"));
        }
        // Setting lastTick here makes the first tick's dt cover only the time since apply, not the
        // time the hub was stopped.
        lastTick = SystemClock.elapsedRealtime();
        main.postDelayed(tick, TICK_MS);
    }

    private void release() {
        // Each teardown step is wrapped separately. unregisterReceiver throws for a receiver that
        // was never registered, and the remaining steps still run.
        quietly(() -> ((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this));
        quietly(() -> app.unregisterReceiver(battery));
        final AudioRecord r = mic;
        // Nulling mic before stopping ends the reader loop, which checks mic == rec on every pass.
        mic = null;
        if (r != null) quietly(() -> { r.stop(); r.release(); });
        quietly(() -> ((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(location));
        final BluetoothLeScanner s = scanner;
        scanner = null;
        if (s != null) quietly(() -> s.stopScan(scan));
        BleStatusHub.getInstance(app).stop();
        main.removeCallbacks(tick);
        // Saving last keeps every reading gathered up to the stop.
        saveReadings();
    }

    // ---- 事件 ----

    /** 唯一的事件出口：记事件、日计数、推 JS、播报；该节（声音为各自）的 sos 开关为真时求救。 */
    private void fire(String kind, String title, String text) {
        try {
            // The sound sub-kinds share the sound section, so their SOS flags are per kind: cough
            // reads sound.coughSos, while crash reads crash.sos.
            String sec = kind.matches("cough|snore|quiet|kitchen") ? "sound" : kind;
            GuardStore.appendEvent(app, kind, text);
            OfflineStore.bumpDailyCount(app, kind);
            JSObject ev = new JSObject();
            ev.put("type", "offlineEvent");
            ev.put("kind", kind);
            ev.put("title", title);
            ev.put("text", text);
            OfflinePlugin.notifyOfflineEvent(ev);
            GuardSpeaker.speak(app, text);
            if (b(sec, sec.equals(kind) ? "sos" : kind + "Sos")) GuardService.performSos(app, kind);
        } catch (Exception ignored) {}
    }

    /** 今夜计数 +1，恰达 limit 时记一次事件。夜按「现在减去 to 时刻」的日期归属，跨零点仍是同一夜。 */
    private void nightCount(String kind, int limit, String title, String text) {
        // Example: with to at 06:00, 360 minutes are subtracted. At 02:00 on the 5th the date is
        // the 4th, giving the same key as 23:00 on the 4th.
        long toMs = hm("nightLight", "to") * 60_000L;
        String k = "night:" + kind + ":" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() - toMs));
        long c = OfflineStore.getLong(app, k, 0) + 1;
        OfflineStore.putLong(app, k, c);
        // The test is equality, so a night reports once while the count keeps rising. A limit of 0
        // or below never fires because c starts at 1.
        if (c == limit) fire(kind, title, text + c + " 次");
    }

    /** 提醒冷却到期则记下本次时间并返回 true。 */
    private boolean due(String kind, long gapMs) {
        if (!OfflineStore.alertDue(app, kind, gapMs)) return false;
        OfflineStore.setLastAlertAt(app, kind, System.currentTimeMillis());
        return true;
    }

    // ---- 传感器 ----

    @Override public void onSensorChanged(SensorEvent e) {
        try {
            float[] v = e.values;
            // Event timestamps are in nanoseconds; dividing gives the milliseconds the detectors
            // compare.
            long t = e.timestamp / 1_000_000L;
            switch (e.sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER: onAccel(v[0], v[1], v[2], t); break;
                // Gyroscope values are only stored for the crash check on the next accelerometer
                // sample. They are cloned because the event array can be reused.
                case Sensor.TYPE_GYROSCOPE: gyro = v.clone(); break;
                case Sensor.TYPE_LIGHT: onLight(v[0], t); break;
                case Sensor.TYPE_PRESSURE: onPressure(v[0], t); break;
                case Sensor.TYPE_ROTATION_VECTOR: onRotation(v); break;
                default: break;
            }
        } catch (Exception ignored) {}
    }

    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    private void onAccel(float x, float y, float z, long t) {
        // At rest the magnitude is about 9.81 m/s². A deviation over 2 counts as movement: 12.3
        // marks activity and 10.5 does not.
        double m = Math.sqrt(x * x + y * y + z * z);
        put("accel", m);
        if (Math.abs(m - SensorManager.GRAVITY_EARTH) > 2) markActive();
        if (shake != null && shake.onSample(x, y, z, t)) fire("gesture", "摇晃求助", "检测到摇晃求助手势");
        // gyro starts as zeros, so crash checks before any gyroscope sample see no rotation.
        String c = crash != null ? crash.onSample(x, y, z, gyro[0], gyro[1], gyro[2], t) : null;
        if (c != null) fire("crash", "疑似车祸", "rollover".equals(c) ? "检测到疑似翻车" : "检测到疑似急刹撞击");
        if (pet != null && pet.onSample(x, y, z, t)) fire("pet", "宠物异常", "检测到持续节律震颤，疑似抽搐");
        if (breath != null && breath.onSample(x, y, z, t)) fire("breath", "呼吸异常", "一段时间没有检测到呼吸起伏");
        if (pdr != null && pdr.onAccel(x, y, z, t)) onStep(t);
    }

    private void onStep(long t) {
        markActive();
        put("steps", pdr.steps());
        put("distance", pdr.distance());
        // A walk that starts inside the night hours after IDLE_MS without steps is one night trip.
        if (t - lastStepMs >= IDLE_MS && inside(hm("nightLight", "from"), hm("nightLight", "to"))) {
            // nightTrips is the limit given to nightCount, so the event fires on the walk that
            // reaches it.
            nightCount("pdr", (int) n("pdr", "nightTrips"), "夜间起夜", "今夜起夜已达 ");
        }
        lastStepMs = t;
    }

    private void onRotation(float[] v) {
        float[] r = new float[9], o = new float[3];
        SensorManager.getRotationMatrixFromVector(r, v);
        SensorManager.getOrientation(r, o);
        // Azimuth is in -180..180 degrees. Adding 360 and taking the remainder maps -90 to 270 and
        // leaves 45 as 45.
        float deg = (float) ((Math.toDegrees(o[0]) + 360) % 360);
        put("heading", deg);
        if (pdr != null) pdr.setHeading(deg);
    }

    private void onLight(float l, long t) {
        lux = l;
        put("lux", l);
        if (night != null && night.onSample(l, t, inside(hm("nightLight", "from"), hm("nightLight", "to")))) {
            nightCount("nightLight", (int) n("nightLight", "alertPerNight"), "深夜开灯", "今夜开灯已达 ");
        }
    }

    private void onPressure(float hPa, long t) {
        put("hPa", hPa);
        // PressureStorm keeps 512 samples, so it gets at most one per windowHours / 512 to span the whole window.
        if (storm == null || t < stormNextMs) return;
        // Example: windowHours 3 gives 10_800_000 ms / 512, so about 21 seconds pass between
        // samples fed to storm.
        stormNextMs = t + (long) (n("storm", "windowHours") * HOUR) / 512;
        // due runs only after a detection, and it records the alert time only when the cooldown
        // has passed.
        if (storm.onSample(hPa, t) && due("storm", (long) (n("storm", "cooldownHours") * HOUR))) {
            fire("storm", "暴雨预警", "气压快速下降，可能有暴雨");
        }
    }

    private final BroadcastReceiver battery = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            // EXTRA_TEMPERATURE is in tenths of a degree, so 415 becomes 41.5. A missing extra
            // reads as 0.
            float celsius = i.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f;
            put("batteryC", celsius);
            if (on("batteryHeat") && celsius >= n("batteryHeat", "celsius") && due("batteryHeat", HOUR)) {
                fire("batteryHeat", "电池过热", "电池温度 " + celsius + " 度，请停止使用并放到阴凉处");
            }
        }
    };

    /** 记下今天第一次活动的分钟。 */
    private void markActive() {
        String k = "firstActive:" + OfflineStore.today(app);
        // Only the first mark of the day is stored. minuteNow is local time, so 07:05 becomes 425.
        if (OfflineStore.getLong(app, k, -1) < 0) OfflineStore.putLong(app, k, minuteNow());
    }

    // ---- 定时检查 ----

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // The tick is re-posted even when onTick throws, so it runs until release removes it.
            quietly(OfflineHub.this::onTick);
            main.postDelayed(this, TICK_MS);
        }
    };

    private void onTick() {
        // dt uses elapsedRealtime, so wall-clock changes do not distort the daylight total.
        long now = SystemClock.elapsedRealtime(), dt = now - lastTick;
        lastTick = now;
        if (on("daylight")) {
            // Milliseconds in light at or over lux inside start–end, per day; the key exists once the window was seen.
            String k = "daylight:" + OfflineStore.today(app);
            // -1 means the window has not been seen today, so a hub started after the window ends
            // raises no alert that day.
            long sum = OfflineStore.getLong(app, k, -1);
            if (inside(hm("daylight", "start"), hm("daylight", "end"))) {
                // Example: at 500 lux against a threshold of 300, each 10 s tick adds 10_000 ms.
                OfflineStore.putLong(app, k, Math.max(0, sum) + (lux >= n("daylight", "lux") ? dt : 0));
            } else if (sum >= 0 && minuteNow() >= hm("daylight", "end") && sum < n("daylight", "hours") * HOUR
                    && OfflineStore.getLong(app, k + ":done", 0) == 0) {
                // The done key limits the shortfall alert to once per day. Example: hours 2 needs
                // 7_200_000 ms, and a total of 5_400_000 reports 90 minutes.
                OfflineStore.putLong(app, k + ":done", 1);
                fire("daylight", "日照不足", "今天在亮处只待了 " + sum / 60_000 + " 分钟");
            }
        }
        // A silent beacon sends no scan result to clear near, so this check raises the away alert
        // after awaySeconds of silence.
        if (near && now - heardAt > n("proximity", "awaySeconds") * 1000) {
            near = false;
            fire("proximity", "物品离身", "「" + str("proximity", "name") + "」已经很久没有信号");
        }
        saveReadings();
    }

    // ---- 麦克风 ----

    private void startMic() {
        int min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // The buffer is at least four frames, 6_400 bytes, or the device minimum if that is
        // larger.
        final AudioRecord rec = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, Math.max(min, FRAME * 4));
        rec.startRecording();
        final long t0 = System.currentTimeMillis();
        scene = new SoundScene(0.02f);
        coughs = new ArrayDeque<>();
        snore = new long[3];
        kitchen = new long[3];
        quietSince = t0;
        quietFired = false;
        // mic is set last, after the detector state is ready, because the reader loop keeps
        // running only while mic == rec.
        mic = rec;
        new Thread(() -> {
            short[] buf = new short[FRAME];
            long samples = 0;
            int got;
            // Frame times follow the audio clock from t0, since read blocks until the samples are recorded.
            while (mic == rec && (got = rec.read(buf, 0, FRAME)) >= 0) {
                samples += got;
                // Example: after 48_000 samples the frame time is t0 + 3000 ms.
                final long t = t0 + samples * 1000 / RATE;
                final int n = got;
                // onFrame runs on this reader thread. A frame that throws is dropped, and reading
                // continues into the same buf.
                quietly(() -> onFrame(buf, n, t));
            }
        }, "offline-mic").start();
    }

    private void onFrame(short[] buf, int got, long t) {
        SoundScene.Frame f = scene.onFrame(buf, got, t);
        put("sound", f.level);
        if (f.coughLike) coughs.add(t);
        while (!coughs.isEmpty() && t - coughs.peekFirst() > HOUR) coughs.poll();
        int c = coughs.size();
        if (b("sound", "cough") && c >= n("sound", "coughPerHour")) {
            // Clearing after an alert means the next alert needs a fresh coughPerHour coughs.
            coughs.clear();
            fire("cough", "咳嗽频繁", "一小时内咳嗽已达 " + c + " 次");
        }
        if (b("sound", "snore") && stretch(snore, f.snoreLike, t, SNORE_MS)) fire("snore", "打鼾", "检测到持续打鼾");
        if (b("sound", "kitchen") && stretch(kitchen, f.voiced, t, (long) (n("sound", "kitchenMinutes") * 60_000))) {
            fire("kitchen", "厨房久响", "声音已经很久没有停下，请看看炉火");
        }
        // Any voiced frame resets the quiet timer and re-arms the quiet alert.
        if (f.voiced) { quietSince = t; quietFired = false; }
        else if (b("sound", "quiet") && !quietFired && t - quietSince >= n("sound", "quietHours") * HOUR) {
            quietFired = true;
            fire("quiet", "过于安静", "已经很久没有听到声音");
        }
    }

    /** 连续段 s = {起点, 上次 on, 已报}：on 帧相隔不超过 GAP_MS 算同一段；段长首次达 need 时返回 true。 */
    private static boolean stretch(long[] s, boolean on, long t, long need) {
        if (!on) return false;
        // Example: on frames at 0 s and 50 s stay one stretch. A frame at 120 s comes 70 s after
        // the last one, so the stretch restarts at 120 s. The zeroed array makes the first on
        // frame start a stretch.
        if (t - s[1] > GAP_MS) { s[0] = t; s[2] = 0; }
        s[1] = t;
        // s[2] stops one stretch from reporting twice; it resets only when a gap starts a new
        // stretch.
        if (s[2] != 0 || t - s[0] < need) return false;
        s[2] = 1;
        return true;
    }

    // ---- 定位 ----

    private final LocationListener location = new LocationListener() {
        @Override public void onLocationChanged(Location l) { quietly(() -> onPlace(l)); }
        // Android before 11 calls these three and has no default bodies for them.
        @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
        @Override public void onProviderEnabled(String provider) {}
        @Override public void onProviderDisabled(String provider) {}
    };

    private void startLocation() {
        // Places are reloaded from storage on each apply, so the learned memory survives restarts
        // and refreshes.
        places = PlaceMemory.fromJson(OfflineStore.getString(app, "places", ""), n("placeMemory", "radiusMeters"),
            (long) (n("placeMemory", "strangerMinutes") * 60_000));
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (String p : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
            // Each provider is requested separately, so a failing provider does not block the
            // other. Updates arrive at most every 60 s, with no minimum distance.
            quietly(() -> lm.requestLocationUpdates(p, 60_000L, 0f, location, Looper.getMainLooper()));
        }
    }

    private void onPlace(Location l) {
        // The current PlaceMemory is read once into p, so the whole update uses one instance.
        PlaceMemory p = places;
        if (p == null) return;
        boolean stranger = p.observe(l.getLatitude(), l.getLongitude(), l.getTime());
        // Saved after every fix, which is what the reload in startLocation depends on.
        OfflineStore.putString(app, "places", p.toJson());
        put("places", p.familiarCount());
        if (stranger) fire("placeMemory", "陌生地徘徊", "已在不熟悉的地方停留较久");
    }

    // ---- 信标 ----

    private final ScanCallback scan = new ScanCallback() {
        @Override public void onScanResult(int type, ScanResult r) {
            // Any result from the filtered device counts as heard, even a weak one, which restarts
            // the tick's silence check.
            heardAt = SystemClock.elapsedRealtime();
            // Example: with farRssi -80, a result at -70 is near and one at -90 is far. Only a
            // change from near to far fires, so repeated weak results report once.
            if (r.getRssi() >= n("proximity", "farRssi")) near = true;
            else if (near) {
                near = false;
                fire("proximity", "物品离身", "「" + str("proximity", "name") + "」信号变弱，可能已不在身边");
            }
        }
    };

    private void startScan() {
        // With Bluetooth off or absent the adapter or scanner is null and this throws. apply's
        // quietly absorbs that and proximity stays off.
        BluetoothLeScanner s = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeScanner();
        s.startScan(Collections.singletonList(new ScanFilter.Builder().setDeviceAddress(str("proximity", "address")).build()),
            new ScanSettings.Builder().build(), scan);
        scanner = s;
    }

    // ---- 配置与工具 ----

    private JSONObject sec(String name) {
        JSONObject s = cfg.optJSONObject(name);
        // A section missing from the stored config falls back to the whole default section.
        return s != null ? s : DEF.optJSONObject(name);
    }

    private boolean on(String name) { return b(name, "enabled"); }
    /**
     * A key missing from a present section takes DEF's value for that same key.
     */
    private boolean b(String name, String key) { return sec(name).optBoolean(key, DEF.optJSONObject(name).optBoolean(key)); }
    private double n(String name, String key) { return sec(name).optDouble(key, DEF.optJSONObject(name).optDouble(key)); }
    private String str(String name, String key) { return sec(name).optString(key, DEF.optJSONObject(name).optString(key)); }

    /** "HH:mm" → 当天分钟；解析不了时取默认配置的值。 */
    private int hm(String name, String key) {
        // Example: "22:30" gives 1350, while "abc" falls back to the default config's time for
        // that key.
        try { return minutes(str(name, key)); } catch (Exception e) { return minutes(DEF.optJSONObject(name).optString(key)); }
    }

    private static int minutes(String v) {
        String[] p = v.trim().split(":");
        return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
    }

    private static int minuteNow() {
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    /** 现在是否在 from–to 之间（from 大于 to 时跨零点）。 */
    private static boolean inside(int from, int to) {
        int m = minuteNow();
        // Example: from 1320 (22:00) to 360 (06:00) wraps, so 23:00 and 05:00 are inside and 12:00
        // is not. to is exclusive.
        return from <= to ? m >= from && m < to : m >= from || m < to;
    }

    /** "shake3" → 3；认不出时 3。 */
    private static int shakeCount(String preset) {
        // "shake5" gives 5; "shake" or an empty preset fails to parse and gives 3.
        try { return Integer.parseInt(preset.replace("shake", "")); } catch (Exception e) { return 3; }
    }

    private boolean granted(String perm) {
        return ContextCompat.checkSelfPermission(app, perm) == PackageManager.PERMISSION_GRANTED;
    }

    private void put(String k, double v) {
        synchronized (readings) {
            // Values are rounded to two decimals, so 9.8066 becomes 9.81.
            try { readings.put(k, Math.round(v * 100) / 100.0); } catch (Exception ignored) {}
        }
    }

    private void saveReadings() {
        synchronized (readings) { OfflineStore.putReadingsJson(app, readings.toString()); }
    }

    private static JSONObject parse(String json) {
        // Null or unparsable input yields an empty object instead of an exception.
        try { return new JSONObject(json); } catch (Exception e) { return new JSONObject(); }
    }

    private static void quietly(Runnable r) {
        // Only Exceptions are swallowed; Errors still propagate.
        try { r.run(); } catch (Exception ignored) {}
    }
}
