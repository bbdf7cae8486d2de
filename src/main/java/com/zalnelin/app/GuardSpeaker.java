/*
 * Process-wide text-to-speech helper built entirely on static state. init creates one TextToSpeech
 * on the main looper, and onInitDone then marks it ready or failed. speak plays text at once when
 * the engine is ready and otherwise queues it. The class monitor guards ready, pending and the
 * flush, so text queued before readiness is spoken by flushPending in arrival order. initialized
 * and failed are never cleared, so after a failure every later speak call drops its text.
 */
package com.zalnelin.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.util.ArrayDeque;
import java.util.Locale;
import java.util.Queue;

/**
 * 后台说话：使用标准 android.speech.tts.TextToSpeech。
 *
 * 调用约束：
 * - init(context)：幂等，TextToSpeech 实例在主线程创建。
 * - speak(text)：未就绪时最多缓存 MAX_PENDING 条，就绪后依次播报。
 * - stop()：停止当前播报并清空待说队列。
 */
public final class GuardSpeaker {

    /**
     * initialized is set before the asynchronous creation, so repeated init calls post only once.
     * ready becomes true only in the SUCCESS callback.
     */
    private static TextToSpeech tts;
    private static boolean ready;
    private static boolean initialized;
    private static boolean failed;

    private static final Queue<String> pending = new ArrayDeque<>();
    /**
     * When full, the oldest entry is dropped. For example, with a, b and c queued, speaking d
     * leaves b, c, d.
     */
    private static final int MAX_PENDING = 3;

    private GuardSpeaker() {}

    public static synchronized void init(Context context) {
        if (initialized) return;
        initialized = true;
        // Prefers the application context and falls back to the given one if getApplicationContext
        // returns null.
        final Context app = context == null ? null : (context.getApplicationContext() != null ? context.getApplicationContext() : context);
        if (app == null) {
            failed = true;
            return;
        }
        try {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            // Construction is deferred to the main thread, so init returns before tts exists and
            // ready stays false until onInitDone runs.
            mainHandler.post(() -> {
                try {
                    tts = new TextToSpeech(app, GuardSpeaker::onInitDone);
                } catch (Exception e) {
                    failed = true;
                    tts = null;
                    pending.clear();
                }
            });
        } catch (Exception e) {
            failed = true;
            pending.clear();
        }
    }

    /**
     * Synchronized so the flush cannot interleave with speak's readiness check. A failure in
     * setLanguage is ignored, and the queue is still flushed.
     */
    private static synchronized void onInitDone(int status) {
        if (status == TextToSpeech.SUCCESS) {
            ready = true;
            try {
                if (tts != null) {
                    tts.setLanguage(Locale.CHINA);
                }
            } catch (Exception ignored) {}
            flushPending();
        } else {
            failed = true;
            ready = false;
            pending.clear();
        }
    }

    public static void speak(Context context, String text) {
        if (text == null || text.isEmpty()) return;
        // Unlocked fast path that drops text once initialization has failed.
        if (failed) return;
        try {
            // 未初始化时转 init（幂等）
            if (!initialized) init(context);
            if (failed) return;
            synchronized (GuardSpeaker.class) {
                // ready is read under the lock that onInitDone holds while flushing, so text is
                // either queued before the flush or spoken below.
                if (!ready) {
                    if (pending.size() >= MAX_PENDING) pending.poll();
                    pending.offer(text);
                    return;
                }
            }
            // Spoken outside the lock once ready; the order relative to a concurrent speak call is
            // not fixed.
            speakNow(text);
        } catch (Exception ignored) {}
    }

    private static synchronized void flushPending() {
        if (!ready) return;
        String s;
        while ((s = pending.poll()) != null) {
            speakNow(s);
        }
    }

    /**
     * Clears the queue even before the engine is ready; the engine is stopped only once it is
     * ready.
     */
    public static synchronized void stop() {
        try {
            pending.clear();
            if (tts != null && ready) {
                tts.stop();
            }
        } catch (Exception ignored) {}
    }

    private static void speakNow(String text) {
        try {
            if (tts == null) return;
            // QUEUE_ADD appends to the engine's queue instead of interrupting. nanoTime gives each
            // utterance a distinct id.
            tts.speak(text, TextToSpeech.QUEUE_ADD, null, "guard-" + System.nanoTime());
        } catch (Exception ignored) {}
    }
}
