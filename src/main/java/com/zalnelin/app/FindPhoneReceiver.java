/*
 * Handles incoming SMS broadcasts by joining the bodies of all message parts and checking them
 * against a keyword from the stored config. On a match it logs two events, speaks a phrase and
 * rings the phone. playFindPhone raises the alarm stream to maximum, plays the default alarm tone
 * on it, vibrates with a fixed-length pattern and posts a high-priority notification. It then
 * schedules one main-thread task that stops the sound and vibration and restores the volume. The
 * static volumeBeforeRing is shared between overlapping rings, so the volume from before the first
 * ring is the one restored.
 */
package com.zalnelin.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import org.json.JSONObject;

/**
 * 短信找手机：收到含关键词（默认"找手机"）的短信后，以最大闹钟音量响铃、震动，并发一条闹钟类通知。
 * 配置里 findPhone.enabled 为 false 时不响应。
 */
public class FindPhoneReceiver extends BroadcastReceiver {

    /**
     * A trimmed keyword shorter than this never matches, so a single character cannot trigger a
     * ring.
     */
    private static final int MIN_KEYWORD_LEN = 2;
    /**
     * Joined bodies longer than this are ignored.
     */
    private static final int MAX_SMS_LEN = 1000;
    /**
     * Upper limit of the ring length in seconds; longer requests are cut to this.
     */
    private static final int MAX_RING_SECONDS = 30;
    private static final String DEFAULT_KEYWORD = "找手机";
    /**
     * Serves as both the notification id and the PendingIntent request code, so each new ring
     * replaces the earlier notification that has this id.
     */
    public static final int NOTIFY_ID = 1206;
    // The alarm volume from before a ring that is still running, so an overlapping ring restores
    // it and not the raised one; -1 when no ring is running.
    private static int volumeBeforeRing = -1;

    /**
     * Exceptions from any step are caught inside the receiver.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (context == null || intent == null) return;
            if (!Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) return;
            String keyword = keywordOf(context);
            if (keyword.isEmpty()) return;
            // A multipart SMS arrives as several messages; their bodies are joined in array order,
            // so a keyword split across parts can still match.
            SmsMessage[] msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent);
            if (msgs == null) return;
            StringBuilder body = new StringBuilder();
            for (SmsMessage m : msgs) {
                if (m != null && m.getMessageBody() != null) body.append(m.getMessageBody());
            }
            if (matchesKeyword(body.toString(), keyword)) {
                GuardStore.appendEvent(context, "findPhone", "收到关键词：" + keyword);
                GuardStore.appendEvent(context, "findPhoneRing", "短信关键词");
                try { GuardSpeaker.speak(context, "手机在这里"); } catch (Exception ignored) {}
                playFindPhone(context, 20);
            }
        } catch (Exception ignored) {}
    }

    /** 读配置里的 findPhone.keyword；缺省用"找手机"，该项被关掉时返回空串。 */
    private static String keywordOf(Context context) {
        // A missing or empty config and any parse error fall back to the default keyword. An
        // explicit enabled false returns an empty string, which onReceive treats as switched off,
        // and a configured keyword that trims to nothing has the same effect.
        try {
            String raw = OfflineStore.getConfigJson(context);
            if (raw == null || raw.isEmpty()) return DEFAULT_KEYWORD;
            JSONObject cfg = new JSONObject(raw);
            JSONObject fp = cfg.optJSONObject("findPhone");
            if (fp != null && !fp.optBoolean("enabled", true)) return "";
            String kw = fp != null ? fp.optString("keyword", DEFAULT_KEYWORD) : DEFAULT_KEYWORD;
            return kw == null ? "" : kw.trim();
        } catch (Exception e) {
            return DEFAULT_KEYWORD;
        }
    }

    /** 关键词去空白后至少 2 个字、正文不超过 1000 字且包含关键词才算命中。 */
    private static boolean matchesKeyword(String body, String keyword) {
        if (body == null || keyword == null) return false;
        String k = keyword.trim();
        // Example: a one-character keyword fails here even when the body contains it.
        if (k.length() < MIN_KEYWORD_LEN) return false;
        if (body.length() > MAX_SMS_LEN) return false;
        return body.contains(k);
    }

    /** 按每轮 1200ms 算出轮数，每轮写入"等待 400ms + 震 800ms"，返回新建的 pattern 数组。 */
    private static long[] finiteRingPattern(int seconds) {
        // One round is 1200 ms. Example: 20 s gives 16 rounds, so 32 entries lasting 16×1200 =
        // 19.2 s. Even 1 s still yields at least one round.
        int count = Math.max(1, (seconds * 1000) / 1200);
        // Even slots hold the pause and odd slots the vibration time, since Vibrator patterns
        // begin with a delay.
        long[] pattern = new long[count * 2];
        for (int i = 0; i < count; i++) {
            pattern[i * 2] = 400;
            pattern[i * 2 + 1] = 800;
        }
        return pattern;
    }

    /**
     * 找手机本尊：把闹钟流音量拉满并记下原音量，用默认闹钟铃声（缺省回退来电铃声）在闹钟流上响铃，
     * 同时按定长 pattern 震动并发通知。alarmSeconds ≤ 0 时取 20 秒，上限 30 秒；到时停铃停震、还原音量。
     */
    public static void playFindPhone(Context context, int alarmSeconds) {
        // 0 or a negative value means 20 s, and 45 is cut to 30.
        int sec = alarmSeconds > 0 ? Math.min(alarmSeconds, MAX_RING_SECONDS) : 20;
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int savedAlarmVol = -1;
        // —— 音量：闹钟流拉满，记下原音量好停时还原 ——
        try {
            if (am != null) {
                // If a ring is still running, its saved volume is reused, because reading the
                // current volume here would capture the maximum it already set. Example: original
                // 3 and maximum 7; a second ring during the first saves 3 again, not 7.
                savedAlarmVol = volumeBeforeRing >= 0 ? volumeBeforeRing : am.getStreamVolume(AudioManager.STREAM_ALARM);
                volumeBeforeRing = savedAlarmVol;
                int max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
                am.setStreamVolume(AudioManager.STREAM_ALARM, max, 0);
            }
        } catch (Exception ignored) {}
        // —— 声音：TYPE_ALARM 首选，缺省回退 TYPE_RINGTONE ——
        Ringtone ring = null;
        try {
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            ring = RingtoneManager.getRingtone(context, uri);
            if (ring != null) {
                // Moved to the alarm stream so it plays at the volume just raised.
                try { ring.setStreamType(AudioManager.STREAM_ALARM); } catch (Exception ignored) {}
                try { ring.play(); } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
        // —— 震动：定长 pattern（不循环 = -1），轮数由秒数决定 ——
        Vibrator vib = null;
        try {
            vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vib != null) {
                long[] pattern = finiteRingPattern(sec);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Repeat index -1 plays the pattern once, so the vibration ends on its own
                    // close to sec seconds.
                    vib.vibrate(VibrationEffect.createWaveform(pattern, -1));
                } else {
                    vib.vibrate(pattern, -1);
                }
            }
        } catch (Exception ignored) {
            // A failure after vibration has started cancels it.
            if (vib != null) { try { vib.cancel(); } catch (Exception ig) {} }
        }
        // —— 闹钟类通知 ——
        try { postNotification(context); } catch (Exception ignored) {}
        // —— sec 秒后停铃停震 + 音量还原 ——
        final Ringtone ringToStop = ring;
        final Vibrator vibToCancel = vib;
        final int savedVol = savedAlarmVol;
        // Stops only what was started. The volume is restored only if it was read, and the shared
        // saved value is reset so the next ring reads the current level again.
        final Runnable stop = () -> {
            try {
                if (ringToStop != null && ringToStop.isPlaying()) ringToStop.stop();
            } catch (Exception ignored) {}
            if (vibToCancel != null) {
                try { vibToCancel.cancel(); } catch (Exception ignored) {}
            }
            if (am != null && savedVol >= 0) {
                try { am.setStreamVolume(AudioManager.STREAM_ALARM, savedVol, 0); } catch (Exception ignored) {}
                volumeBeforeRing = -1;
            }
        };
        try {
            // Posted to the main looper so the stop runs sec seconds later, after onReceive has
            // returned; if posting fails, stop runs at once so nothing is left ringing at full
            // volume.
            new Handler(Looper.getMainLooper()).postDelayed(stop, sec * 1000L);
        } catch (Exception ignored) { stop.run(); }
    }

    /** 发一条找手机通知，category=alarm、priority=high，点击回到主界面。 */
    private static void postNotification(Context context) {
        // The channel is created first so the notification has a channel to post to.
        GuardService.createNotificationChannel(context);
        Intent launch = new Intent(context, MainActivity.class);
        // NEW_TASK is needed to start an activity from a non-activity context, and CLEAR_TOP
        // brings an existing MainActivity to the top.
        launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(
            context, NOTIFY_ID, launch,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        Notification n = new NotificationCompat.Builder(context, GuardService.CHANNEL_ID)
            .setContentTitle("有人正在找这部手机")
            .setContentText("已最大音量响铃并震动")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build();
        // Failures while posting are ignored.
        try { NotificationManagerCompat.from(context).notify(NOTIFY_ID, n); } catch (Exception ignored) {}
    }
}
