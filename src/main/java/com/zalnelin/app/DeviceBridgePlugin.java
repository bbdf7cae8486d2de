/*
 * Exposes a set of small device features to the web layer as Capacitor plugin methods: speech
 * output, clipboard, sharing, screen orientation, notifications, light and motion sensors,
 * device-credential checks, speech recognition, Bluetooth state, device info, dial/SMS/mail
 * intents, vibration, beeps, fullscreen and keep-screen-on. Each method fills a JSObject with an
 * ok or available flag and turns exceptions into a reason string. No reject path appears here. The
 * asynchronous features (TTS, sensors, speech recognition) pair a system callback with a
 * mainHandler timeout and a shared done or resolved flag, so whichever fires first gives the
 * answer. The credential prompt instead hands its call to an activity callback. The TTS engine is
 * built in load and queues requests until its init callback marks it ready or failed, and
 * handleOnDestroy shuts it down.
 */
package com.zalnelin.app;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import androidx.activity.result.ActivityResult;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * DeviceBridgePlugin —— 设备能力桥接：一组本机功能的小 {@code @PluginMethod}。
 *
 *  - readClipboard / writeClipboard   读写剪贴板
 *  - shareText                        调起系统分享面板
 *  - setOrientation / getOrientation  屏幕方向
 *  - 以及 TTS、通知、传感器、身份验证、语音识别、蓝牙、拨号/短信/邮件、震动、提示音、全屏、常亮等测试原语
 *
 * 所有方法都 resolve（带 ok / reason 字段），不 reject。
 */
@CapacitorPlugin(
    name = "DeviceBridge",
    permissions = {
        @Permission(alias = "audio", strings = { Manifest.permission.RECORD_AUDIO }),
        @Permission(alias = "notification", strings = { Manifest.permission.POST_NOTIFICATIONS })
    }
)
public class DeviceBridgePlugin extends Plugin {

    // ---------- TTS init queue (queue-until-ready) ----------
    // TextToSpeech 构造是异步的：init 回调之前调 speak() 会丢字。
    // 方案：构造时挂 init listener；ttsSpeak 在 ready 之前把 PluginCall+text 攒进队列，
    // init 回调后一次性顺序播；init 失败则把队列里的 call resolve 成
    // {ok:false,reason:'本机语音合成初始化失败'}。
    // init / utterance 回调都投到 mainHandler 上执行。
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Created in load and set to null in handleOnDestroy. speakJob returns without speaking while
    // it is null, so a job that reaches it after destroy can only end through the 3-second timeout
    // in ttsSpeak.
    private TextToSpeech tts;

    // ready / failed 标志在主线程的 init 回调里写，在 ttsSpeak 里读
    private volatile boolean ttsReady = false;
    // Set when init reports an error, when zh-CN data is missing or unsupported, or when load
    // throws. Nothing clears it again, so from then on every ttsSpeak resolves ok=false at once
    // instead of queuing.
    private volatile boolean ttsFailed = false;
    // Holds only jobs created before init finished. It is touched only on the main thread
    // (ttsSpeak's posted work and mainHandler callbacks), so it needs no lock. onTtsInit empties
    // it on success and failPendingTts empties it on failure.
    private final List<TtsJob> ttsPending = new ArrayList<>();

    /** One queued/active TTS request awaiting resolve. */
    private static final class TtsJob {
        /**
         * The caller's call, resolved by whichever path (timeout, progress callback or immediate
         * failure) first sets resolved.
         */
        final PluginCall call;
        /**
         * Passed unchanged to speak; ttsSpeak has already turned a null into an empty string.
         */
        final String text;
        /**
         * Serves both as the key in ttsJobs and as the utterance id handed to speak, so progress
         * callbacks can find this job; it is "db-" plus ttsSeq, e.g. "db-1", then "db-2".
         */
        final String utterId;
        /** 是否已经 resolve 过（超时 / start / done / error / 立即判定失败）——防止重复 resolve */
        boolean resolved = false;
        TtsJob(PluginCall call, String text, String utterId) {
            this.call = call;
            this.text = text;
            this.utterId = utterId;
        }
    }

    /** 已发出 speak 的 job，按 utteranceId 取回它的 call。 */
    private final Map<String, TtsJob> ttsJobs = new HashMap<>();
    // Pre-incremented in ttsSpeak, so the first id is "db-1"; distinct ids keep one utterance's
    // callbacks from resolving another request's call.
    private int ttsSeq = 0;

    // Runs when Capacitor loads the plugin. The engine is built on the application context. Its
    // init listener and progress listener only post to mainHandler, so every TTS state change
    // happens on the main thread. If either call throws, ttsFailed is set and ttsSpeak fails fast
    // rather than queuing forever.
    @Override
    public void load() {
        try {
            // init 回调投到 mainHandler 执行
            tts = new TextToSpeech(getContext().getApplicationContext(), status ->
                    mainHandler.post(() -> onTtsInit(status)));
            // UtteranceProgressListener: 让 speak 异步的结果回到 resolve.
            // 回调可能不在主线程，统一投 mainHandler.
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                // Speech beginning is enough for ok=true; the entry stays in ttsJobs until onDone,
                // onError or onStop removes it.
                @Override public void onStart(String utteranceId) {
                    mainHandler.post(() -> onTtsStart(utteranceId));
                }
                @Override public void onDone(String utteranceId) {
                    mainHandler.post(() -> onTtsDone(utteranceId));
                }
                @Override public void onError(String utteranceId) {
                    mainHandler.post(() -> onTtsError(utteranceId));
                }
                // A newer ttsSpeak flushes this utterance: it ends like an error (ok=false unless
                // it had started).
                @Override public void onStop(String utteranceId, boolean interrupted) {
                    mainHandler.post(() -> onTtsError(utteranceId));
                }
            });
        } catch (Exception e) {
            // 构造本身抛错 → 直接进 failed 态
            ttsFailed = true;
        }
    }

    /** init 回调：成功且中文可用则 ready + 排空队列，否则 failed + 全部队列 resolve(fail). */
    private void onTtsInit(int status) {
        // SUCCESS alone is not enough: setLanguage(Locale.CHINA) must return neither
        // LANG_MISSING_DATA nor LANG_NOT_SUPPORTED, and an exception from it also counts as
        // failure. Only then is the engine marked ready.
        if (status == TextToSpeech.SUCCESS) {
            // zh-CN 缺数据 / 不支持 → 按初始化失败处理
            boolean languageOk;
            try {
                int r = tts.setLanguage(Locale.CHINA);
                languageOk = r != TextToSpeech.LANG_MISSING_DATA && r != TextToSpeech.LANG_NOT_SUPPORTED;
            } catch (Exception e) {
                languageOk = false;
            }
            if (languageOk) {
                ttsReady = true;
                // 顺序排空攒着的 job
                List<TtsJob> drain = new ArrayList<>(ttsPending);
                ttsPending.clear();
                // speakJob skips any job whose 3-second timeout already resolved it while it
                // waited here.
                for (TtsJob job : drain) {
                    speakJob(job);
                }
                return;
            }
        }
        // Reached on an init error or an unusable language; failing the queue now answers waiting
        // callers immediately instead of at their timeouts.
        ttsFailed = true;
        failPendingTts();
    }

    /** onStart：开始播即 resolve ok=true。 */
    private void onTtsStart(String utteranceId) {
        // A null job means the timeout already removed it. The resolved check matters because
        // onStart and later onDone or onStop arrive for the same utterance, and only the first may
        // resolve.
        TtsJob job = ttsJobs.get(utteranceId);
        if (job != null && !job.resolved) {
            job.resolved = true;
            JSObject out = new JSObject();
            out.put("ok", true);
            job.call.resolve(out);
        }
        // 注意：这里不删 job，留到 onDone / onError 清理
    }

    /** onDone：清理 map；若还没 resolve（没收到 onStart）→ resolve ok=true。 */
    private void onTtsDone(String utteranceId) {
        // Removal ends the job's life in ttsJobs; for a job already resolved by onStart this is
        // only cleanup.
        TtsJob job = ttsJobs.remove(utteranceId);
        if (job != null && !job.resolved) {
            job.resolved = true;
            JSObject out = new JSObject();
            out.put("ok", true);
            job.call.resolve(out);
        }
    }

    /** onError：清理 map；若还没 resolve → resolve ok=false + 固定 reason。 */
    private void onTtsError(String utteranceId) {
        // Also reached from onStop. A flushed utterance that never started therefore resolves
        // ok=false, while one that had started keeps its earlier ok=true.
        TtsJob job = ttsJobs.remove(utteranceId);
        if (job != null && !job.resolved) {
            job.resolved = true;
            resolveTtsFail(job.call);
        }
    }

    // ------------------------------------------------------------------ TTS 口播

    /**
     * ttsSpeak —— 本机 TTS 口播前端传来的提示短句。
     *
     * params:   text: String
     * response: { ok: true } —— 开始播（onStart）或播完（onDone）时 resolve
     *           { ok: false, reason: '...' } —— init 失败 / speak 出错 / 3s 内没开始播。
     *
     * 全都不 reject。
     */
    @PluginMethod
    public void ttsSpeak(PluginCall call) {
        // A missing or null text becomes ""; an empty text is still sent to speak rather than
        // refused.
        String text = call.getString("text", "");
        if (text == null) text = "";
        final TtsJob job = new TtsJob(call, text, "db-" + (++ttsSeq));
        // 任何分支的 3s 兜底超时：没真播起来 → ok=false
        mainHandler.postDelayed(() -> {
            // Runs 3000 ms after the request on the main thread and covers every path: a job still
            // queued because init is slow, one spoken but never started, or one the engine
            // ignores. If a callback already resolved the job, it does nothing.
            if (!job.resolved) {
                job.resolved = true;
                // After removal a late onDone or onError for this id finds nothing. A job still in
                // ttsPending stays there, but speakJob and failPendingTts skip it because resolved
                // is now set.
                ttsJobs.remove(job.utterId);
                resolveTtsFail(job.call);
            }
        }, 3000);
        // The rest runs on the main thread with the init and utterance callbacks, so ttsPending,
        // ttsJobs and job.resolved are only touched there.
        mainHandler.post(() -> {
            // ttsFailed is checked before ttsReady, so a failed engine answers at once even if a
            // ready flag were ever also set.
            if (ttsFailed) {
                job.resolved = true;
                resolveTtsFail(call);
                return;
            }
            // Neither ready nor failed means init is still pending; the job waits for onTtsInit to
            // drain or fail the queue.
            if (!ttsReady) {
                ttsPending.add(job);
                return;
            }
            speakJob(job);
        });
    }

    /** ready 态下把一个 job 送进 speak；返回 ERROR 立即 resolve ok=false. */
    private void speakJob(TtsJob job) {
        // resolved covers a job whose timeout fired while it sat in ttsPending; a null tts means
        // the plugin was destroyed, and the timeout then answers.
        if (job.resolved || tts == null) return;
        try {
            // 记进 ttsJobs，UtteranceProgressListener 按 utterId 回到这里
            ttsJobs.put(job.utterId, job);
            // QUEUE_FLUSH drops any utterance still playing or queued, and that utterance then
            // ends through onStop, so the newest request always takes over the engine.
            int result = tts.speak(job.text, TextToSpeech.QUEUE_FLUSH, null, job.utterId);
            // ERROR means the request was not accepted, so no progress callback will come;
            // resolving and removing here avoids waiting out the 3-second timeout.
            if (result == TextToSpeech.ERROR) {
                job.resolved = true;
                ttsJobs.remove(job.utterId);
                resolveTtsFail(job.call);
            }
            // 否则等 onStart/onDone/onError 回调
        } catch (Exception e) {
            job.resolved = true;
            ttsJobs.remove(job.utterId);
            resolveTtsFail(job.call);
        }
    }

    /** init 失败：把所有排队的 job 都 resolve ok=false. */
    private void failPendingTts() {
        // Copy then clear, as in onTtsInit, so the list is empty before any call is resolved; jobs
        // already resolved by their timeout are skipped.
        List<TtsJob> drain = new ArrayList<>(ttsPending);
        ttsPending.clear();
        for (TtsJob job : drain) {
            if (!job.resolved) {
                job.resolved = true;
                resolveTtsFail(job.call);
            }
        }
    }

    /** 统一的 fail 构造（ok=false, 固定 reason）。 */
    private void resolveTtsFail(PluginCall call) {
        // Every TTS failure path uses this one reason, including speak errors, flushes and
        // timeouts as well as init failure, so the front end cannot tell them apart by reason
        // text.
        JSObject out = new JSObject();
        out.put("ok", false);
        out.put("reason", "本机语音合成初始化失败");
        call.resolve(out);
    }

    // Stops any current utterance and releases the engine. Errors are swallowed so tts is still
    // set to null afterwards, which makes later speakJob calls return early.
    @Override
    protected void handleOnDestroy() {
        try {
            if (tts != null) {
                tts.stop();
                tts.shutdown();
            }
        } catch (Exception e) { /* ignore */ }
        tts = null;
    }

    /**
     * readClipboard —— 读当前系统剪贴板里的纯文本。
     *
     * params:   {}
     * response: { ok: true, text: '<clipboard text or "">' }
     *           { ok: false, text: '', reason }
     *
     * Empty / non-text clipboard 返回空字符串 ok=true（不算错）。
     */
    @PluginMethod
    public void readClipboard(PluginCall call) {
        // Always answers ok=true unless an exception occurs, so an empty or non-text clipboard is
        // reported as ok=true with text "".
        JSObject out = new JSObject();
        try {
            ClipboardManager cm = (ClipboardManager) getContext()
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            String text = "";
            // hasPrimaryClip is checked first, and then a null clip or an item count of zero still
            // leaves text as "".
            if (cm != null && cm.hasPrimaryClip()) {
                ClipData clip = cm.getPrimaryClip();
                if (clip != null && clip.getItemCount() > 0) {
                    // Only the first item is read; coerceToText gives a text form even for items
                    // holding a URI or intent, and a null result keeps "".
                    CharSequence cs = clip.getItemAt(0).coerceToText(getContext());
                    if (cs != null) text = cs.toString();
                }
            }
            out.put("ok", true);
            out.put("text", text);
        } catch (Exception e) {
            out.put("ok", false);
            out.put("text", "");
            out.put("reason", "读取剪贴板失败");
        }
        call.resolve(out);
    }

    /**
     * shareText —— 调起系统分享面板把文本发出去。
     *
     * params:   { title: String, text: String }
     * response: { ok: true } 注：startActivity 后即返回，系统面板是否被用户真正完成不可知；
     *           这里 success 表示"成功弹出面板"。Intent 构造 / 调起异常 → ok=false.
     */
    @PluginMethod
    public void shareText(PluginCall call) {
        // A missing or null title and text both become "". The title is used both as EXTRA_SUBJECT
        // and as the chooser's heading. ok=true only means the chooser was started; the app the
        // user picks, or a cancel, is never reported back.
        JSObject out = new JSObject();
        try {
            String title = call.getString("title", "");
            String text = call.getString("text", "");
            if (title == null) title = "";
            if (text == null) text = "";

            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_SUBJECT, title);
            send.putExtra(Intent.EXTRA_TEXT, text);

            Intent chooser = Intent.createChooser(send, title);
            // getContext() may not be an Activity, and starting an activity from a non-Activity
            // context needs FLAG_ACTIVITY_NEW_TASK.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(chooser);

            out.put("ok", true);
        } catch (Exception e) {
            out.put("ok", false);
            out.put("reason", "调起系统分享失败");
        }
        call.resolve(out);
    }

    /**
     * setOrientation —— 切换屏幕方向。
     *
     * params:   { mode: 'portrait' | 'landscape' | 'auto' }
     * response: { ok: true } | { ok: false, reason }
     *
     * 'portrait'  → ActivityInfo.SCREEN_ORIENTATION_PORTRAIT   (值 1)
     * 'landscape' → ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE  (值 0)
     * 'auto'（或其它未知值）→ SCREEN_ORIENTATION_UNSPECIFIED（值 -1）
     */
    @PluginMethod
    public void setOrientation(PluginCall call) {
        JSObject out = new JSObject();
        try {
            // Comparisons are exact and case-sensitive: 'landscape' gives
            // SCREEN_ORIENTATION_LANDSCAPE, but 'Landscape', null or a missing key fall to
            // UNSPECIFIED, which hands the choice back to the system.
            String mode = call.getString("mode", "auto");
            int orientation;
            if ("portrait".equals(mode)) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            } else if ("landscape".equals(mode)) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            } else {
                orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            }
            // With no Activity attached, the request is skipped but the method still answers
            // ok=true.
            Activity activity = getActivity();
            if (activity != null) {
                activity.setRequestedOrientation(orientation);
            }
            out.put("ok", true);
        } catch (Exception e) {
            out.put("ok", false);
            out.put("reason", "设置屏幕方向失败");
        }
        call.resolve(out);
    }

    /**
     * getOrientation —— 读取当前屏幕方向（基于 configuration，不依赖 Activity 是否在前台）。
     *
     * params:   {}
     * response: { ok: true, orientation: 'portrait' | 'landscape' }
     */
    @PluginMethod
    public void getOrientation(PluginCall call) {
        JSObject out = new JSObject();
        try {
            // Only ORIENTATION_LANDSCAPE maps to 'landscape'; portrait and any other configuration
            // value report 'portrait'. The failure branch also fills 'portrait', so the field is
            // always present.
            int cfg = getContext().getResources().getConfiguration().orientation;
            String orientation = (cfg == Configuration.ORIENTATION_LANDSCAPE)
                    ? "landscape" : "portrait";
            out.put("ok", true);
            out.put("orientation", orientation);
        } catch (Exception e) {
            out.put("ok", false);
            out.put("orientation", "portrait");
            out.put("reason", "读取屏幕方向失败");
        }
        call.resolve(out);
    }

    // ------------------------------------------------------- 本机测试原语
    // 本机通知 / 感光 / 身份验证 / 语音识别 / 蓝牙状态 / 设备信息 等。
    // 与既有方法同风格：返回 ok 字段 + reason，绝不 reject。

    /**
     * notifyTest —— 发一条本机通知，点一下拉回 MainActivity。
     *
     * params:   { title: String, body: String }
     * response: { ok: true } | { ok: false, reason }
     *
     * 注：API 33+ 本机通知需 POST_NOTIFICATIONS 运行时权限；没授权 → ok=false 并给明确 reason。
     */
    @PluginMethod
    public void notifyTest(PluginCall call) {
        // On API 33+ a missing POST_NOTIFICATIONS grant answers ok=false before any channel or
        // notification is built. Below 33 there is no runtime check, so notify runs directly.
        Context ctx = getContext();
        JSObject out = new JSObject();
        try {
            // API 33+ 运行时权限前置检查；拿不到就 ok=false + 明确原因
            if (Build.VERSION.SDK_INT >= 33) {
                if (ContextCompat.checkSelfPermission(ctx,
                        Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    out.put("ok", false);
                    out.put("reason", "没有通知权限");
                    call.resolve(out);
                    return;
                }
            }

            // The default label applies only when the key is absent; an explicit null becomes ""
            // on the next lines.
            String title = call.getString("title", "功能测试");
            String body = call.getString("body", "");
            if (title == null) title = "";
            if (body == null) body = "";

            // Android 8+ 必须建通道；默认重要级别，不震动
            if (Build.VERSION.SDK_INT >= 26) {
                // Channels exist only from API 26. Creating one with an id that already exists
                // does not change its stored importance, so repeating this on every call does not
                // create duplicates.
                NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) {
                    NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "功能测试",
                            NotificationManager.IMPORTANCE_DEFAULT);
                    ch.enableVibration(false);
                    nm.createNotificationChannel(ch);
                }
            }

            // 点击拉回 MainActivity
            Intent launch = new Intent(ctx, MainActivity.class);
            // CLEAR_TOP with NEW_TASK brings an existing MainActivity forward and clears
            // activities above it, rather than stacking another copy.
            launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_IMMUTABLE is required for PendingIntents from API 31. FLAG_UPDATE_CURRENT with
            // the fixed request code NOTIFICATION_ID reuses one PendingIntent across calls and
            // refreshes its intent.
            int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pi = PendingIntent.getActivity(ctx, NOTIFICATION_ID, launch, piFlags);

            Notification n = new NotificationCompat.Builder(ctx, CHANNEL_ID)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setAutoCancel(true)
                    .setContentIntent(pi)
                    .build();
            // The fixed id means each new test notification replaces the previous one rather than
            // adding another. setAutoCancel removes it when tapped.
            NotificationManagerCompat.from(ctx).notify(NOTIFICATION_ID, n);

            out.put("ok", true);
        } catch (Exception e) {
            out.put("ok", false);
            out.put("reason", "发送通知失败");
        }
        call.resolve(out);
    }

    /**
     * readLight —— 单次读取光线传感器，返回环境照度 lux。
     *
     * params:   {}
     * response: { ok: true, lux: <number> }
     *           { ok: false, lux: 0, reason }   —— 没光线传感器 / 超时 / 异常
     *
     * 注册 TYPE_LIGHT，收到第一个 event 取 values[0]（lux）后立即 unregister。
     * 加一个 2s 超时兜底，防 onSensorChanged 永远不来导致按钮卡死。
     */
    @PluginMethod
    public void readLight(PluginCall call) {
        // A missing SensorManager and a missing light sensor both give the same 'no light sensor'
        // answer with lux 0.
        try {
            SensorManager sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
            Sensor light = (sm == null) ? null : sm.getDefaultSensor(Sensor.TYPE_LIGHT);
            if (light == null) {
                JSObject out = new JSObject();
                out.put("ok", false);
                out.put("lux", 0);
                out.put("reason", "本机没有光线传感器");
                call.resolve(out);
                return;
            }
            // 单次读取：一个标志位保证 event / 超时两条路径只 resolve 一次
            final boolean[] done = new boolean[]{false};
            // Resolves from the first event with values[0], the lux reading; an empty values array
            // reports 0. The listener unregisters itself so no further events arrive.
            SensorEventListener listener = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {
                    // done makes the event path and the 2-second timeout exclusive: whichever sets
                    // it first resolves, and the other returns.
                    if (done[0]) return;
                    done[0] = true;
                    try { sm.unregisterListener(this); } catch (Exception ignored) {}
                    float lux = event.values.length > 0 ? event.values[0] : 0;
                    JSObject out = new JSObject();
                    out.put("ok", true);
                    out.put("lux", lux);
                    call.resolve(out);
                }
                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {}
            };
            // Nothing else holds this listener, so only the unregister calls in the event and
            // timeout paths stop it.
            sm.registerListener(listener, light, SensorManager.SENSOR_DELAY_NORMAL);

            // 2s 超时兜底：sensor 半天不来也给个结果，别把按钮卡死
            mainHandler.postDelayed(() -> {
                // Runs 2000 ms after registration. If no event has come, it unregisters and
                // answers ok=false with lux 0.
                if (done[0]) return;
                done[0] = true;
                try { sm.unregisterListener(listener); } catch (Exception ignored) {}
                JSObject out = new JSObject();
                out.put("ok", false);
                out.put("lux", 0);
                out.put("reason", "读取光线超时");
                call.resolve(out);
            }, 2000);
        } catch (Exception e) {
            JSObject out = new JSObject();
            out.put("ok", false);
            out.put("lux", 0);
            out.put("reason", "读取光线传感器失败");
            call.resolve(out);
        }
    }

    /**
     * biometricAvailable —— 本机系统身份验证（指纹/面容或锁屏密码）是否可用。
     *
     * params:   {}
     * response: { available: true, reason } | { available: false, reason }
     *
     * 只本地检查手机有没有设置锁屏（KeyguardManager.isDeviceSecure）以及指纹 / 面容硬件特性；
     * 不访问任何生物识别数据。
     */
    @PluginMethod
    public void biometricAvailable(PluginCall call) {
        // Makes two checks in turn. A lock screen is required at all; hardware presence only
        // changes the reason text. For example, a phone with a PIN but no fingerprint or face
        // feature gets available=true with the lock-screen-password reason.
        JSObject out = new JSObject();
        // 读锁屏状态出错按"没有设置锁屏"处理
        boolean secure;
        try {
            KeyguardManager km = (KeyguardManager) getContext().getSystemService(Context.KEYGUARD_SERVICE);
            // isDeviceSecure is true when a PIN, pattern or password lock is set; a null
            // KeyguardManager or an exception counts as no lock.
            secure = (km != null) && km.isDeviceSecure();
        } catch (Exception e) {
            secure = false;
        }
        try {
            // 没设置锁屏 PIN / 图案 / 指纹，系统就无法发起身份验证 —— 直接不可用
            if (!secure) {
                out.put("available", false);
                out.put("reason", "本机没有设置锁屏密码或指纹，系统无法验证身份");
                call.resolve(out);
                return;
            }
            // 有硬件指纹 / 面容特性视为可用；无生物识别硬件但设有锁屏密码，仍可用密码验证。
            // 读硬件特性出错按无硬件处理。
            boolean hasBio = false;
            try {
                PackageManager pm = getContext().getPackageManager();
                hasBio = pm.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
                // FEATURE_FACE is checked only on API 29+. Fingerprint alone decides below that,
                // and any exception leaves hasBio false.
                if (Build.VERSION.SDK_INT >= 29) {
                    hasBio = hasBio || pm.hasSystemFeature(PackageManager.FEATURE_FACE);
                }
            } catch (Exception ignored) {}
            out.put("available", true);
            out.put("reason", hasBio
                    ? "可用（走系统身份验证）"
                    : "可用（本机无指纹 / 面容硬件，将用锁屏密码验证）");
        } catch (Exception e) {
            out.put("available", false);
            out.put("reason", "系统身份验证不可用");
        }
        call.resolve(out);
    }

    /**
     * biometricTest —— 发起系统身份验证提示，等用户验证结果。
     *
     * params:   { title?: '身份验证', subtitle?: '...' }
     * response: { ok: true, reason: '验证通过' } | { ok: false, reason: '没有验证通过（取消了或验证失败）' }
     *
     * 实现：用 KeyguardManager.createConfirmDeviceCredentialIntent + startActivityForResult。
     * 结果走 `@ActivityCallback deviceCredentialResult`：RESULT_OK → ok; 用户取消/失败 → ok:false。
     */
    @PluginMethod
    public void biometricTest(PluginCall call) {
        // Repeats the isDeviceSecure check from biometricAvailable, because the credential prompt
        // cannot appear without a lock screen.
        try {
            KeyguardManager km = (KeyguardManager) getContext().getSystemService(Context.KEYGUARD_SERVICE);
            if (km == null || !km.isDeviceSecure()) {
                JSObject out = new JSObject();
                out.put("ok", false);
                out.put("reason", "本机没有设置锁屏密码或指纹，系统无法验证身份");
                call.resolve(out);
                return;
            }
            String title = call.getString("title", "身份验证");
            String subtitle = call.getString("subtitle", "");
            // An empty or null title falls back to the default label and a null subtitle to "".
            // createConfirmDeviceCredentialIntent can return null, which is handled just below.
            Intent intent = km.createConfirmDeviceCredentialIntent(
                    (title == null || title.isEmpty()) ? "身份验证" : title,
                    subtitle == null ? "" : subtitle);
            if (intent == null) {
                JSObject out = new JSObject();
                out.put("ok", false);
                out.put("reason", "本机不支持系统身份验证");
                call.resolve(out);
                return;
            }
            // Capacitor keeps the call and passes it, together with the prompt's result, to the
            // method named deviceCredentialResult, so this path does not resolve here.
            startActivityForResult(call, intent, "deviceCredentialResult");
        } catch (Exception e) {
            JSObject out = new JSObject();
            out.put("ok", false);
            out.put("reason", "系统身份验证调用失败");
            call.resolve(out);
        }
    }

    /** biometricTest 的 ActivityResult 回调 —— RESULT_OK 即用户验证通过。 */
    @ActivityCallback
    private void deviceCredentialResult(PluginCall call, ActivityResult result) {
        // Only RESULT_OK counts as success. Cancel, back, too many failed attempts or a null
        // result all give ok=false with the same reason.
        if (call == null) return;
        JSObject out = new JSObject();
        boolean ok = result != null && result.getResultCode() == Activity.RESULT_OK;
        out.put("ok", ok);
        out.put("reason", ok ? "验证通过" : "没有验证通过（取消了或验证失败）");
        call.resolve(out);
    }

    /**
     * speechTest —— 发起一次语音识别，等回传的文本。
     *
     * params:   {}
     * response: { ok: true, text: '<识别出的文字 or "">' } | { ok: false, text: '', reason: ... }
     *
     * 识别请求带 EXTRA_PREFER_OFFLINE=true，优先用手机自带的离线语音识别。识别出错（onError）
     * 或 8 秒没等到结果时，返回一句中文原因，告诉用户去哪下载离线中文包。
     * startListening 必须在主线程，整体投 mainHandler。
     */
    @PluginMethod
    public void speechTest(PluginCall call) {
        // 提前可用性判断：没有语音识别服务就快速失败，别傻等
        try {
            // The availability check runs on the calling thread; only creating and starting the
            // recognizer is moved to the main thread. An exception from the check gets the same
            // reason as 'unavailable'.
            if (!SpeechRecognizer.isRecognitionAvailable(getContext())) {
                JSObject out = new JSObject();
                out.put("ok", false);
                out.put("text", "");
                out.put("reason", "本机没有可用的语音识别服务");
                call.resolve(out);
                return;
            }
        } catch (Exception e) {
            JSObject out = new JSObject();
            out.put("ok", false);
            out.put("text", "");
            out.put("reason", "本机没有可用的语音识别服务");
            call.resolve(out);
            return;
        }

        // Creation, startListening and the timeout all happen inside the posted work; this method
        // returns without resolving, and the answer comes later from that work.
        mainHandler.post(() -> startSpeechRecognition(call));
    }

    /** 真正起听 —— 必须在主线程。 */
    private void startSpeechRecognition(PluginCall call) {
        // The flag is shared by onResults, onError, the timeout and the catch below. All run on the
        // main thread, so the first one to set it wins and the others return.
        final boolean[] done = new boolean[]{false};
        try {
            // A new recognizer is made for each call. The timeout, onResults and onError paths
            // each destroy it once they answer.
            SpeechRecognizer recognizer = SpeechRecognizer.createSpeechRecognizer(getContext());

            // 8 秒超时兜底：没有结果也给个回应，按钮不卡死
            final Runnable timeout = () -> {
                // Posted for 8000 ms. It resolves ok=false unless onResults or onError already set
                // done. The reason points to offline speech data because the request prefers
                // offline recognition and the text says the app is offline.
                if (done[0]) return;
                done[0] = true;
                try { recognizer.destroy(); } catch (Exception ignored) {}
                JSObject out = new JSObject();
                out.put("ok", false);
                out.put("text", "");
                // 给用户一句能照着去装离线语音包的中文引导
                out.put("reason", "识别超时——本应用不联网，只能用手机自带的离线识别。"
                        + "请到「设置 → 系统 → 语言和输入 → 语音输入 → 离线语音识别」下载中文包后再试");
                call.resolve(out);
            };

            recognizer.setRecognitionListener(new RecognitionListener() {
                @Override
                public void onResults(Bundle results) {
                    if (done[0]) return;
                    done[0] = true;
                    // Cancelling the pending timeout is tidy, but done alone already stops it from
                    // answering a second time.
                    mainHandler.removeCallbacks(timeout);
                    try { recognizer.destroy(); } catch (Exception ignored) {}
                    // Only the top hypothesis is returned; a null bundle, an empty list or a null
                    // first entry gives ok=true with text "" rather than a failure.
                    String best = "";
                    if (results != null) {
                        ArrayList<String> list = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                        if (list != null && !list.isEmpty() && list.get(0) != null) {
                            best = list.get(0);
                        }
                    }
                    JSObject out = new JSObject();
                    out.put("ok", true);
                    out.put("text", best);
                    call.resolve(out);
                }

                @Override
                public void onError(int error) {
                    if (done[0]) return;
                    done[0] = true;
                    mainHandler.removeCallbacks(timeout);
                    try { recognizer.destroy(); } catch (Exception ignored) {}
                    // 别只丢个错误码，给一句中文原因 + 下一步指引
                    JSObject out = new JSObject();
                    out.put("ok", false);
                    out.put("text", "");
                    // The raw SpeechRecognizer error code is placed in the reason as is, followed
                    // by the same offline-language guidance as the timeout.
                    out.put("reason", "识别失败（错误码 " + error + "）——本应用不联网，只能用手机自带的离线识别。"
                            + "请到「设置 → 系统 → 语言和输入 → 语音输入 → 离线语音识别」下载中文包后再试");
                    call.resolve(out);
                }

                // 以下回调本接入不需要，留空
                @Override public void onReadyForSpeech(Bundle params) {}
                @Override public void onBeginningOfSpeech() {}
                @Override public void onRmsChanged(float rmsdB) {}
                @Override public void onBufferReceived(byte[] buffer) {}
                @Override public void onEndOfSpeech() {}
                @Override public void onPartialResults(Bundle partialResults) {}
                @Override public void onEvent(int eventType, Bundle params) {}
            });

            Intent intent = new Intent(
                    android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    android.speech.RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            // Language is fixed to zh-CN; FREE_FORM suits open-ended speech rather than short
            // search phrases.
            intent.putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE, "zh-CN");
            // 优先使用本机离线识别
            intent.putExtra(android.speech.RecognizerIntent.EXTRA_PREFER_OFFLINE, true);

            // The timeout is posted before startListening. If listening starts but never reports,
            // an answer still comes after 8 seconds. If startListening throws, the catch below
            // sets done first, so the later timeout returns without answering.
            mainHandler.postDelayed(timeout, 8000);
            recognizer.startListening(intent);
        } catch (Exception e) {
            // A listener or the timeout that already answered wins; otherwise done stops them.
            if (done[0]) return;
            done[0] = true;
            JSObject out = new JSObject();
            out.put("ok", false);
            out.put("text", "");
            out.put("reason", "启动语音识别失败");
            call.resolve(out);
        }
    }

    /**
     * bleAvailable —— 本机蓝牙是否开启，以及是否具备读取状态的权限。
     *
     * params:   {}
     * response: { ok: true, enabled: <bool>, reason }   —— API 31+ 缺 BLUETOOTH_CONNECT 时 enabled=false + reason
     *           { ok: false, enabled: false, reason }   —— 没蓝牙 / 异常
     *
     * 本方法只读「蓝牙有没有开」，不扫描 BLE 外设。永不 reject。
     */
    @PluginMethod
    public void bleAvailable(PluginCall call) {
        // getDefaultAdapter gives null on a device without Bluetooth, which is the only case
        // answered ok=false apart from exceptions.
        JSObject out = new JSObject();
        try {
            BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
            if (bt == null) {
                out.put("ok", false);
                out.put("enabled", false);
                out.put("reason", "本机没有蓝牙");
                call.resolve(out);
                return;
            }
            // API 31+ 读蓝牙开关需 BLUETOOTH_CONNECT 运行时授权；没授权 → enabled=false + 明确原因
            if (Build.VERSION.SDK_INT >= 31) {
                // A missing BLUETOOTH_CONNECT grant on API 31+ answers ok=true with enabled=false
                // and a permission reason. A radio that is simply off also gives enabled=false but
                // with reason "", so the reason is what separates the two.
                if (ContextCompat.checkSelfPermission(getContext(),
                        Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    out.put("ok", true);
                    out.put("enabled", false);
                    out.put("reason", "需要蓝牙权限");
                    call.resolve(out);
                    return;
                }
            }
            out.put("ok", true);
            // isEnabled reports whether the radio is currently switched on; no scanning or
            // connection takes place.
            out.put("enabled", bt.isEnabled());
            out.put("reason", "");
        } catch (Exception e) {
            out.put("ok", false);
            out.put("enabled", false);
            out.put("reason", "读取蓝牙状态失败");
        }
        call.resolve(out);
    }

    /**
     * getDeviceInfo —— 读本机型号 / 品牌 / 厂商 / SDK / Android 版本。
     *
     * params:   {}
     * response: { ok: true, brand, model, sdkInt, androidVersion, manufacturer } —— 空值用空串兜底。
     *           { ok: false, reason } —— 异常（永不 reject）。
     */
    @PluginMethod
    public void getDeviceInfo(PluginCall call) {
        // Build string fields are null-checked so every key is present as a string. On an
        // exception, out is rebuilt so a partly filled ok=true object is never sent. The catch
        // blocks of later methods follow the same reset pattern.
        JSObject out = new JSObject();
        try {
            out.put("ok", true);
            out.put("brand", Build.BRAND != null ? Build.BRAND : "");
            out.put("manufacturer", Build.MANUFACTURER != null ? Build.MANUFACTURER : "");
            out.put("model", Build.MODEL != null ? Build.MODEL : "");
            out.put("sdkInt", Build.VERSION.SDK_INT);
            out.put("androidVersion", Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : "");
        } catch (Exception e) {
            out = new JSObject();
            out.put("ok", false);
            out.put("reason", "读取设备信息失败");
        }
        call.resolve(out);
    }

    // ------------------------------------------------------------- 拨号 / 短信 / 邮件 / 剪贴板写入 / 震动 等

    /**
     * dial —— 弹出系统拨号界面（ACTION_DIAL，**不**直接拨出，由用户点确认）。
     *
     * params:   { number: String }
     * response: { ok: true } —— 拨号界面已成功调起。
     *           { ok: false, reason }: 号码为空 / 没可用拨号应用 / 调起失败。
     */
    @PluginMethod
    public void dial(PluginCall call) {
        JSObject out = new JSObject();
        try {
            // Input is trimmed and a blank result is refused before any intent is built, e.g. "  "
            // gives the no-number reason and " 12345 " becomes "tel:12345".
            String number = call.getString("number", "");
            if (number == null) number = "";
            number = number.trim();
            if (number.isEmpty()) {
                out.put("ok", false);
                out.put("reason", "没有可拨打的号码");
                call.resolve(out);
                return;
            }
            // ACTION_DIAL only opens the dialer with the number filled in; the user still places
            // the call.
            Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
            dial.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // 没有任何应用处理该 Intent → startActivity 抛 ActivityNotFoundException
            getContext().startActivity(dial);
            out.put("ok", true);
        } catch (ActivityNotFoundException e) {
            // This catch sits before the general one because ActivityNotFoundException is itself
            // an Exception; in that order a missing dialer app gets its own reason.
            out = new JSObject();
            out.put("ok", false);
            out.put("reason", "这台手机没有可用的拨号应用");
        } catch (Exception e) {
            out = new JSObject();
            out.put("ok", false);
            out.put("reason", "打开拨号界面失败");
        }
        call.resolve(out);
    }

    /**
     * composeSms —— 弹出系统短信编辑页并预填号码 + 正文（**不**直接发送，由用户点确认）。
     *
     * params:   { number: String, text: String }
     * response: { ok: true } | { ok: false, reason }（没短信应用 / 调起失败）。
     *
     * 注：用 smsto: Uri（ACTION_SENDTO）预填收件人与正文，由手机的短信应用承接。永不 reject。
     */
    @PluginMethod
    public void composeSms(PluginCall call) {
        // Unlike dial, an empty number is allowed and opens the SMS composer with no recipient
        // ("smsto:"). Every exception, not only a missing app, is reported as the no-SMS-app
        // reason.
        JSObject out = new JSObject();
        try {
            String number = call.getString("number", "");
            String text = call.getString("text", "");
            if (number == null) number = "";
            if (text == null) text = "";
            Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number.trim()));
            // sms_body is the extra that SMS apps read for prefilled text under ACTION_SENDTO.
            sms.putExtra("sms_body", text);
            sms.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(sms);
            out.put("ok", true);
        } catch (Exception e) {
            out = new JSObject();
            out.put("ok", false);
            out.put("reason", "这台手机没有可用的短信应用");
        }
        call.resolve(out);
    }

    /**
     * composeMail —— 弹出系统邮件编辑页并预填收件人（**不**直接发送，由用户点确认）。
     *
     * params:   { to: String }
     * response: { ok: true } | { ok: false, reason }（没邮件应用 / 调起失败）。
     *
     * 注：用 mailto: Uri（ACTION_SENDTO）预填收件人，由手机的邮件应用承接。永不 reject。
     */
    @PluginMethod
    public void composeMail(PluginCall call) {
        // Only the recipient is prefilled. ACTION_SENDTO with a mailto: URI limits handlers to
        // mail apps, and an empty address still opens a blank draft. Every failure reports the
        // no-mail-app reason.
        JSObject out = new JSObject();
        try {
            String to = call.getString("to", "");
            if (to == null) to = "";
            Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to.trim()));
            mail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(mail);
            out.put("ok", true);
        } catch (Exception e) {
            out = new JSObject();
            out.put("ok", false);
            out.put("reason", "这台手机没有可用的邮件应用");
        }
        call.resolve(out);
    }

    /**
     * writeClipboard —— 把 text 写进系统剪贴板（readClipboard 的写侧）。
     *
     * params:   { text: String }
     * response: { ok: true } | { ok: false, reason }
     *
     * 空串照样写。只要 setPrimaryClip 不抛异常就返回 success。
     */
    @PluginMethod
    public void writeClipboard(PluginCall call) {
        // A null or missing text is written as "", which replaces whatever was on the clipboard. A
        // null ClipboardManager answers ok=false before anything is written.
        JSObject out = new JSObject();
        try {
            String text = call.getString("text", "");
            if (text == null) text = "";
            ClipboardManager cm = (ClipboardManager) getContext()
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm == null) {
                out.put("ok", false);
                out.put("reason", "本机不支持剪贴板");
                call.resolve(out);
                return;
            }
            // The clip label is empty; only the text matters to readClipboard, which reads the
            // first item back.
            cm.setPrimaryClip(ClipData.newPlainText("", text));
            out.put("ok", true);
        } catch (Exception e) {
            out = new JSObject();
            out.put("ok", false);
            out.put("reason", "写入剪贴板失败");
        }
        call.resolve(out);
    }

    /** 最近一次 vibrateTest 用的 Vibrator，留给 vibrateStop cancel。 */
    private Vibrator testVibrator;

    /**
     * vibrateTest —— 发一段震动。
     *
     * params:   { patternMs?: [number, ...] }   缺省 / 空数组时用 [0, 600, 300]。
     * response: { ok: true, reason: '' } | { ok: false, reason: '...' }（没震动器 / 调用异常）。
     *
     * API 26+ 用 VibrationEffect.createWaveform(pattern, -1)；老机 fallback Vibrator.vibrate(pattern, -1)。
     * 永不 reject。震动异步执行；要停调 vibrateStop。
     */
    @PluginMethod
    public void vibrateTest(PluginCall call) {
        // patternMs alternates off and on durations, starting with a delay. The default [0, 600,
        // 300] vibrates at once for 600 ms and then stays still for 300 ms, and repeat -1 plays it
        // once. Non-numeric entries become 0 through longArrayOf.
        JSObject out = new JSObject();
        try {
            JSArray arr = call.getArray("patternMs");
            long[] pattern = longArrayOf(arr);
            if (pattern == null || pattern.length == 0) {
                pattern = new long[]{0, 600, 300};
            }
            // A null vibrator service answers ok=false; no check is made whether the hardware can
            // actually vibrate.
            Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            if (v == null) {
                out.put("ok", false);
                out.put("reason", "本机不支持震动");
                call.resolve(out);
                return;
            }
            // VibrationEffect exists from API 26; older devices take the long[] overload with the
            // same pattern meaning and the same no-repeat index.
            if (Build.VERSION.SDK_INT >= 26) {
                // -1 = 不循环
                v.vibrate(VibrationEffect.createWaveform(pattern, -1));
            } else {
                v.vibrate(pattern, -1);
            }
            // Only the most recent successful Vibrator is kept, and each call overwrites it;
            // vibrateStop cancels through it.
            testVibrator = v;  // 留给 vibrateStop cancel
            out.put("ok", true);
            out.put("reason", "");
        } catch (Exception e) {
            out = new JSObject();
            out.put("ok", false);
            out.put("reason", "震动失败");
        }
        call.resolve(out);
    }

    /**
     * vibrateStop —— 停掉 vibrateTest 发的震动，并停掉 GuardService 的报警震动。
     *
     * params:   {}
     * response: { ok: true } —— 恒 ok。
     */
    @PluginMethod
    public void vibrateStop(PluginCall call) {
        // The two stops sit in separate try blocks so a failure in one does not skip the other,
        // and the method answers ok=true whatever happened.
        JSObject out = new JSObject();
        try {
            if (testVibrator != null) {
                testVibrator.cancel();
                testVibrator = null;
            }
        } catch (Exception ignored) { /* fall through */ }
        // 报警震动也一并停掉
        try {
            GuardService.stopAllAlertVibration(getContext());
        } catch (Exception ignored) { /* ignore */ }
        out.put("ok", true);
        call.resolve(out);
    }

    /**
     * beep —— 发一段提示音（ToneGenerator TONE_PROP_BEEP），可选 ms 时长，默认 600ms。
     *
     * params:   { ms?: number }
     * response: { ok: true } | { ok: false, reason: '...' }
     *
     * 用 STREAM_ALARM、音量 100；播完后延迟释放 ToneGenerator。
     */
    @PluginMethod
    public void beep(PluginCall call) {
        // A zero or negative ms falls back to 600. Volume 100 is the top of ToneGenerator's 0–100
        // range on the alarm stream. startTone returns immediately, so release is delayed by
        // ms+100, e.g. a 600 ms beep is released 700 ms later, after the tone has ended.
        JSObject out = new JSObject();
        try {
            int ms = call.getInt("ms", 600);
            if (ms <= 0) ms = 600;
            ToneGenerator tone =
                    new ToneGenerator(android.media.AudioManager.STREAM_ALARM, 100);
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, ms);
            mainHandler.postDelayed(() -> {
                try { tone.release(); } catch (Exception ignored) {}
            }, ms + 100);
            out.put("ok", true);
        } catch (Exception e) {
            out = new JSObject();
            out.put("ok", false);
            out.put("reason", "本机无法发出提示音");
        }
        call.resolve(out);
    }

    /** 私有帮助：JSArray of number → long[]（空 / 异常返 null；非数项记 0）。 */
    private static long[] longArrayOf(JSArray arr) {
        // Returns null, not an empty array, for a missing or empty input so the caller applies its
        // default pattern; any exception also gives null.
        try {
            if (arr == null || arr.length() == 0) return null;
            long[] out = new long[arr.length()];
            for (int i = 0; i < arr.length(); i++) {
                // optLong falls back to 0 for entries that are not numbers, e.g. ['a', 500]
                // becomes [0, 500].
                out[i] = arr.optLong(i, 0L);
            }
            return out;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * readMotion —— 单轮读加速度（m/s²）+ 陀螺仪角速度（rad/s）。
     *
     * params:   {}
     * response: { ok: true, ax, ay, az, gx, gy, gz } —— 两个传感器都来了数据，或 2s 超时时带已读到的值（没读到为 0）
     *           { ok: false, reason }（本机无对应传感器 / 异常）。
     *
     * 一个 listener 同时注册两个传感器（SENSOR_DELAY_NORMAL），凑齐后 unregister。
     */
    @PluginMethod
    public void readMotion(PluginCall call) {
        // One missing sensor is tolerated; only both missing fails. A missing sensor's flag starts
        // true, so with no gyroscope the first accelerometer event completes the read and gx, gy,
        // gz stay 0.
        try {
            SensorManager sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
            Sensor accel = (sm == null) ? null : sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            Sensor gyro = (sm == null) ? null : sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            if (accel == null && gyro == null) {
                JSObject out = new JSObject();
                out.put("ok", false);
                out.put("reason", "本机没有加速度/陀螺仪传感器");
                call.resolve(out);
                return;
            }
            // 各轴最近一次读数；缺的传感器视为已收到
            final float[] ax = new float[]{0};
            final float[] ay = new float[]{0};
            final float[] az = new float[]{0};
            final float[] gx = new float[]{0};
            final float[] gy = new float[]{0};
            final float[] gz = new float[]{0};
            // Starting true for an absent sensor is what lets the pair condition in the listener
            // complete with only one sensor present.
            final boolean[] gotAccel = new boolean[]{accel == null};
            final boolean[] gotGyro = new boolean[]{gyro == null};
            final boolean[] done = new boolean[]{false};
            // Guards only the test-and-set of done between the completion path and the timeout, so
            // exactly one of them resolves the call.
            final Object lock = new Object();
            SensorEventListener listener = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {
                    // This unlocked check just skips work after completion; the locked check
                    // further down makes the real decision.
                    if (done[0]) return;
                    // 单 listener 多 sensor 时按 event.sensor.getType() 区分
                    if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                        // Fewer than three values leaves that sensor's axes unchanged but still
                        // marks it as received.
                        if (event.values.length >= 3) {
                            ax[0] = event.values[0];
                            ay[0] = event.values[1];
                            az[0] = event.values[2];
                        }
                        gotAccel[0] = true;
                    } else if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                        if (event.values.length >= 3) {
                            gx[0] = event.values[0];
                            gy[0] = event.values[1];
                            gz[0] = event.values[2];
                        }
                        gotGyro[0] = true;
                    }
                    if (gotAccel[0] && gotGyro[0]) {
                        synchronized (lock) {
                            if (done[0]) return;
                            done[0] = true;
                        }
                        // One unregister removes the listener from both sensors it was registered
                        // for.
                        try { sm.unregisterListener(this); } catch (Exception ignored) {}
                        JSObject out = new JSObject();
                        out.put("ok", true);
                        out.put("ax", ax[0]);
                        out.put("ay", ay[0]);
                        out.put("az", az[0]);
                        out.put("gx", gx[0]);
                        out.put("gy", gy[0]);
                        out.put("gz", gz[0]);
                        call.resolve(out);
                    }
                }
                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {}
            };
            // The same listener is registered once per present sensor, and events are told apart
            // by sensor type inside it.
            if (accel != null) {
                sm.registerListener(listener, accel, SensorManager.SENSOR_DELAY_NORMAL);
            }
            if (gyro != null) {
                sm.registerListener(listener, gyro, SensorManager.SENSOR_DELAY_NORMAL);
            }
            // 2s 超时兜底：没凑齐也结束，带上已读到的值
            mainHandler.postDelayed(() -> {
                // The timeout answers ok=true, not false, with whatever arrived in 2000 ms; e.g.
                // accelerometer data but no gyroscope event gives real ax, ay, az and gx, gy, gz
                // of 0.
                synchronized (lock) {
                    if (done[0]) return;
                    done[0] = true;
                }
                try { sm.unregisterListener(listener); } catch (Exception ignored) {}
                JSObject out = new JSObject();
                out.put("ok", true);
                out.put("ax", ax[0]);
                out.put("ay", ay[0]);
                out.put("az", az[0]);
                out.put("gx", gx[0]);
                out.put("gy", gy[0]);
                out.put("gz", gz[0]);
                call.resolve(out);
            }, 2000);
        } catch (Exception e) {
            JSObject out = new JSObject();
            out.put("ok", false);
            out.put("reason", "读取运动传感器失败");
            call.resolve(out);
        }
    }

    /**
     * setFullscreen —— 隐藏/显示状态栏 + 导航栏。
     *
     * params:   { on: Boolean }                     true=全屏（隐藏 bar） false=退出全屏（显示）
     * response: { ok: true } | { ok: false, reason }
     *
     * API 30+ 用 WindowInsetsController；API < 30 fallback 老 systemUiVisibility 标志位。
     */
    @PluginMethod
    public void setFullscreen(PluginCall call) {
        // View and insets calls may only run on the UI thread, so the work and its answer run there.
        mainHandler.post(() -> applyFullscreen(call));
    }

    // Runs on the main thread, posted by setFullscreen. 'on' defaults to true when absent, so a
    // call without params enters fullscreen. With no Activity it answers ok=false.
    private void applyFullscreen(PluginCall call) {
        JSObject out = new JSObject();
        try {
            Boolean on = call.getBoolean("on", true);
            boolean fullscreen = (on != null) ? on : true;
            Activity activity = getActivity();
            if (activity == null) {
                out.put("ok", false);
                out.put("reason", "当前没有界面可切换全屏");
                call.resolve(out);
                return;
            }
            Window window = activity.getWindow();
            // On API 30+ the insets controller hides or shows both bar types together; a null
            // controller is skipped, but the method still reports ok=true.
            if (Build.VERSION.SDK_INT >= 30) {
                // API 30+ 新 API：通过 WindowInsetsController 隐藏/显示状态栏 + 导航栏
                WindowInsetsController wic = window.getInsetsController();
                if (wic != null) {
                    if (fullscreen) {
                        wic.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                        // With this behaviour a swipe shows the bars briefly and they hide again;
                        // showing the bars later does not reset it.
                        wic.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                    } else {
                        wic.show(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                    }
                }
            } else {
                // API < 30 老路：systemUiVisibility 标志（deprecated 但仍然能用）
                View decorView = window.getDecorView();
                // Below API 30, FULLSCREEN and HIDE_NAVIGATION together with IMMERSIVE_STICKY keep
                // the bars hidden after a swipe, and SYSTEM_UI_FLAG_VISIBLE clears all of these
                // flags to show them again.
                @SuppressWarnings("deprecation")
                int flags = fullscreen
                        ? View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        : View.SYSTEM_UI_FLAG_VISIBLE;
                decorView.setSystemUiVisibility(flags);
            }
            out.put("ok", true);
        } catch (Exception e) {
            out = new JSObject();
            out.put("ok", false);
            out.put("reason", "切换全屏失败");
        }
        call.resolve(out);
    }

    /**
     * keepScreenOn —— 设置 / 清除 FLAG_KEEP_SCREEN_ON。
     *
     * params:   { on: Boolean }
     * response: { ok: true } | { ok: false, reason }
     */
    @PluginMethod
    public void keepScreenOn(PluginCall call) {
        // Window flags may only change on the UI thread, so the work and its answer run there.
        mainHandler.post(() -> setKeepScreenOn(call));
    }

    // Runs on the main thread, posted by keepScreenOn; 'on' defaults to true. The flag keeps the
    // screen on only while this window is visible, and clearing it returns to normal screen
    // timeout.
    private void setKeepScreenOn(PluginCall call) {
        JSObject out = new JSObject();
        try {
            Boolean on = call.getBoolean("on", true);
            boolean wantOn = (on != null) ? on : true;
            Activity activity = getActivity();
            if (activity == null) {
                out.put("ok", false);
                out.put("reason", "当前没有界面可设置常亮");
                call.resolve(out);
                return;
            }
            if (wantOn) {
                activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                activity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            out.put("ok", true);
        } catch (Exception e) {
            out = new JSObject();
            out.put("ok", false);
            out.put("reason", "设置屏幕常亮失败");
        }
        call.resolve(out);
    }

    // notifyTest 用的 channel id / 通知 id
    private static final String CHANNEL_ID = "devicetest";
    // Used both as the notification id, so each test notification replaces the last, and as the
    // PendingIntent request code in notifyTest.
    private static final int NOTIFICATION_ID = 2001;
}
