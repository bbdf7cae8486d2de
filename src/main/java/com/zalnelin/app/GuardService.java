package com.zalnelin.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.telephony.SmsManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import org.json.JSONObject;

/**
 * 守护前台服务：常驻通知，离线守护开时带起 OfflineHub；守护开时用加速度计跑跌倒/无活动推定，
 * 并监听电量做低电量短信提醒。另提供 SOS（短信 + 事件 + 播报 + 通知 + 循环报警震动）。
 */
public class GuardService extends Service implements SensorEventListener, GuardDetector.Listener {

    static final String CHANNEL_ID = "guard";
    private static final int ONGOING_ID = 1301;
    private static final int ALERT_ID = 1302;
    // Off 400 ms, on 800 ms, repeated from index 0 until stopAllAlertVibration.
    private static final long[] ALERT_PATTERN = {400, 800};

    private GuardDetector detector;
    private PowerManager.WakeLock wakeLock;

    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { onBattery(intent); }
    };

    /** 启动前台服务（O 及以上用 startForegroundService）；失败时抛出，由调用方记作失败。 */
    public static void start(Context ctx) {
        Intent i = new Intent(ctx, GuardService.class);
        // A service started this way must call startForeground soon after; onCreate does that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i);
        else ctx.startService(i);
    }

    /** 停止前台服务。 */
    public static void stop(Context ctx) {
        try { ctx.stopService(new Intent(ctx, GuardService.class)); } catch (Exception ignored) {}
    }

    /** 建 "guard" 通知渠道（高重要度）；O 以下无渠道。 */
    public static void createNotificationChannel(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            // Creating a channel that already exists keeps its user-set importance, so this can
            // run before every alert.
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "守护", NotificationManager.IMPORTANCE_HIGH);
            ctx.getSystemService(NotificationManager.class).createNotificationChannel(ch);
        } catch (Exception ignored) {}
    }

    /** 停掉本应用的全部震动（SOS / 待确认的循环报警震动）。 */
    public static void stopAllAlertVibration(Context ctx) {
        try {
            Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrator.cancel stops any vibration this app started, not only the alert pattern.
            if (v != null) v.cancel();
        } catch (Exception ignored) {}
    }

    /**
     * SOS：给每个有手机号的守护联系人发一条短信，记 sos 事件（来源与发送条数），播报、发通知、
     * 循环报警震动。没有联系人或短信被拒时事件写明，本地报警照常。任意线程可调。
     */
    public static void performSos(Context ctx, String source) {
        // The application context lets receivers and detector callbacks call this after their own
        // context is gone.
        Context app = ctx.getApplicationContext();
        // SMS goes out first; each refused send is caught, so the event, speech, notification and
        // vibration still follow.
        int sent = sendSms(app, "【SOS】紧急求助（来源：" + source + "），请尽快联系我。");
        String detail = "来源：" + source + "，" + smsResult(sent);
        GuardStore.appendEvent(app, "sos", detail);
        try { GuardSpeaker.speak(app, "已发出紧急求助"); } catch (Exception ignored) {}
        notifyAlert(app, "已发出紧急求助", detail);
        startAlertVibration(app);
    }

    /** 发给每个有手机号的联系人，返回成功条数；没有这样的联系人时返回 -1。 */
    private static int sendSms(Context ctx, String text) {
        int targets = 0, sent = 0;
        for (GuardContact c : GuardStore.getContacts(ctx)) {
            if (c.phone == null || c.phone.trim().isEmpty()) continue;
            targets++;
            // A refused send (no SEND_SMS permission, no SIM) throws; that contact is not counted.
            try {
                @SuppressWarnings("deprecation")
                SmsManager sms = SmsManager.getDefault();
                // No sent or delivery intents are passed, so a counted message was only handed to
                // SmsManager.
                sms.sendTextMessage(c.phone.trim(), null, text, null, null);
                sent++;
            } catch (Exception ignored) {}
        }
        // -1 tells "nobody to send to" apart from 0, "every send failed".
        return targets == 0 ? -1 : sent;
    }

    private static String smsResult(int sent) {
        if (sent < 0) return "无联系人，未发短信";
        return sent == 0 ? "短信发送失败" : "已发短信 " + sent + " 条";
    }

    /** 循环报警震动，直到 stopAllAlertVibration。 */
    private static void startAlertVibration(Context ctx) {
        try {
            Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            if (v == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Repeat index 0 loops the whole pattern.
                v.vibrate(VibrationEffect.createWaveform(ALERT_PATTERN, 0));
            } else {
                v.vibrate(ALERT_PATTERN, 0);
            }
        } catch (Exception ignored) {}
    }

    /** 在 guard 渠道发一条高优先级报警通知，点击回到主界面；后发的替换先发的。 */
    static void notifyAlert(Context ctx, String title, String text) {
        try {
            createNotificationChannel(ctx);
            Notification n = builder(ctx, title, text)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setAutoCancel(true)
                .build();
            // The fixed ALERT_ID makes each alert replace the previous one.
            NotificationManagerCompat.from(ctx).notify(ALERT_ID, n);
        } catch (Exception ignored) {}
    }

    private static NotificationCompat.Builder builder(Context ctx, String title, String text) {
        Intent launch = new Intent(ctx, MainActivity.class);
        launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Ongoing and alert notifications share this request code; FLAG_UPDATE_CURRENT keeps one
        // PendingIntent for both.
        PendingIntent pi = PendingIntent.getActivity(ctx, ALERT_ID, launch,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pi);
    }

    /** 守护配置；没有或解析失败时为空对象，各字段由调用处按缺省值读。 */
    static JSONObject guardConfig(Context ctx) {
        try {
            String raw = GuardStore.getConfigJson(ctx);
            // An empty string is treated like no config.
            if (raw != null && !raw.isEmpty()) return new JSONObject(raw);
        } catch (Exception ignored) {}
        return new JSONObject();
    }

    /** 离线守护配置是否开启；没有配置为否，解析失败时抛出，由调用处按各自方式吞掉。 */
    static boolean offlineEnabled(Context ctx) throws Exception {
        String off = OfflineStore.getConfigJson(ctx);
        return off != null && !off.isEmpty() && new JSONObject(off).optBoolean("enabled", false);
    }

    /** 配置里的一节；缺失时为空对象。 */
    static JSONObject section(JSONObject cfg, String name) {
        JSONObject o = cfg.optJSONObject(name);
        return o == null ? new JSONObject() : o;
    }

    @Override public void onCreate() {
        super.onCreate();
        createNotificationChannel(this);
        Notification n = builder(this, "守护运行中", "跌倒、签到与离线守护在后台运行").setOngoing(true).build();
        // A failed startForeground is swallowed, so the wake lock and offline work below still
        // start.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(ONGOING_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
            } else {
                startForeground(ONGOING_ID, n);
            }
        } catch (Exception ignored) {}
        try {
            // A partial wake lock keeps the sensors and the offline work running with the screen off.
            wakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zalnelin:guard");
            // Acquired without a timeout; it is held until onDestroy releases it.
            wakeLock.acquire();
        } catch (Exception ignored) {}
        try {
            // OfflineHub is started only when the service is created; onStartCommand does not
            // touch it.
            if (offlineEnabled(this)) OfflineHub.getInstance(this).start();
        } catch (Exception ignored) {}
    }

    /** 每次 start 按当前守护配置重挂加速度计与电量监听（保存配置后会再 start）。 */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Clearing first keeps repeated starts from registering the battery receiver and sensor
        // listener twice.
        unwatch();
        try {
            JSONObject cfg = guardConfig(this);
            if (cfg.optBoolean("enabled", false)) {
                // ACTION_BATTERY_CHANGED is sticky, so onBattery runs at once with the current
                // level.
                registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                JSONObject fall = section(cfg, "fall"), idle = section(cfg, "inactivity");
                // Defaults match DEFAULT_CONFIG_JSON: fall on, inactivity off.
                if (fall.optBoolean("enabled", true) || idle.optBoolean("enabled", false)) {
                    detector = new GuardDetector(this);
                    detector.setStillSeconds(fall.optInt("stillSeconds", 3));
                    // Set even with inactivity off; suspect drops reports for a kind that is off.
                    detector.setIdleMinutes(idle.optInt("idleMinutes", 30));
                    SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);
                    Sensor acc = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                    if (acc != null) sm.registerListener(this, acc, SensorManager.SENSOR_DELAY_GAME);
                }
            }
        } catch (Exception ignored) {}
        // On a sticky restart the intent is null, which this method never reads.
        return START_STICKY;
    }

    private void unwatch() {
        // Unregistering a receiver that is not registered throws; that case is ignored.
        try { unregisterReceiver(batteryReceiver); } catch (Exception ignored) {}
        try { ((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(this); } catch (Exception ignored) {}
        detector = null;
    }

    @Override public void onDestroy() {
        unwatch();
        try { OfflineHub.getInstance(this).stop(); } catch (Exception ignored) {}
        try { if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); } catch (Exception ignored) {}
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onSensorChanged(SensorEvent e) {
        // Event timestamps are nanoseconds; the detector works in milliseconds.
        if (detector != null) detector.onSample(e.values[0], e.values[1], e.values[2], e.timestamp / 1_000_000L);
    }

    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override public void onFallSuspected() { suspect("fall", "疑似跌倒"); }

    @Override public void onInactivitySuspected() { suspect("inactivity", "长时间无活动"); }

    /**
     * 跌倒/无活动推定：记事件、置待确认（截止 = 现在 + fall.confirmSeconds），播报、震动、通知，
     * 经 GuardAlarmReceiver 排截止闹钟。守护或该项已关时不处理。
     */
    private void suspect(String kind, String label) {
        try {
            JSONObject cfg = guardConfig(this);
            // The config is read again here, since saving it with the guard off does not restart the service.
            if (!cfg.optBoolean("enabled", false) || !section(cfg, kind).optBoolean("enabled", "fall".equals(kind))) return;
            // Both kinds use fall.confirmSeconds, e.g. 60 gives a deadline of now + 60_000 ms.
            int seconds = section(cfg, "fall").optInt("confirmSeconds", 60);
            // The event id ties this confirmation to the eventId extra on its deadline alarm.
            String id = GuardStore.appendEvent(this, kind, label);
            GuardStore.setConfirmPending(this, id, kind, System.currentTimeMillis() + seconds * 1000L);
            try { GuardSpeaker.speak(this, label + "，如果没事，请在 " + seconds + " 秒内在手机上点我没事"); } catch (Exception ignored) {}
            startAlertVibration(this);
            notifyAlert(this, label, seconds + " 秒内未确认平安将发出紧急求助");
            // Rebuilds all guard alarms, arming the confirm deadline with this id.
            GuardAlarmReceiver.scheduleAll(this);
        } catch (Exception ignored) {}
    }

    /** 电量到 battery.percent 及以下时，每天最多一次：给联系人发短信并记 battery 事件。 */
    private void onBattery(Intent intent) {
        try {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // A broadcast without a level is ignored; a zero scale throws and is swallowed.
            if (level < 0) return;
            // Integer division truncates, e.g. level 31 of scale 200 gives 15.
            int pct = level * 100 / scale;
            JSONObject cfg = guardConfig(this), b = section(cfg, "battery");
            String today = OfflineStore.today(this);
            // The check is inclusive: 15% with percent 15 alerts.
            if (!cfg.optBoolean("enabled", false) || !b.optBoolean("enabled", true) || pct > b.optInt("percent", 15)
                || today.equals(GuardStore.getLastBatteryAlertDate(this))) return;
            // The date is written before sending, so a failed send still uses up today's one
            // alert.
            GuardStore.setLastBatteryAlertDate(this, today);
            int sent = sendSms(this, "【低电量】我的手机电量只剩 " + pct + "%，可能很快关机。");
            GuardStore.appendEvent(this, "battery", "电量 " + pct + "%，" + smsResult(sent));
        } catch (Exception ignored) {}
    }
}
