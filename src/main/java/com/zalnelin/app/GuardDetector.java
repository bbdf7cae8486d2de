/*
 * Infers a suspected fall or long inactivity from a stream of accelerometer samples, with no I/O
 * of its own. onSample computes the acceleration magnitude once and passes it, in order, to the
 * peak tracker, the fall state machine and the per-second inactivity buckets. Each of these keeps
 * its own state, and the two detectors have separate cooldowns. The fall path goes idle → free
 * fall → impact → cooldown and fires onFallSuspected when stillness follows an impact. The
 * inactivity path closes one bucket per wall-clock second and fires onInactivitySuspected after
 * enough consecutive low-variance seconds. Nothing runs on a timer: every transition, including
 * cooldown expiry, happens only when the caller's nowMs arrives with a sample.
 */
package com.zalnelin.app;

/**
 * 跌倒/无活动 推定：纯算法，不发网络请求。
 * 输入：三轴加速度（m/s²）+ 时间戳；达到阈值后回调 listener。
 *
 * 跌倒：落体 + 撞击 + 静止。
 * 无活动：1 秒一个桶，按桶算标准差，连续 idleMinutes 分钟在阈值内报警。
 */
public class GuardDetector {

    /**
     * Both callbacks run synchronously inside onSample, on whatever thread delivers the samples.
     */
    public interface Listener {
        void onFallSuspected();
        void onInactivitySuspected();
    }

    /**
     * A device at rest reads a magnitude near g, so after an impact "still" means the magnitude
     * stays within stillThreshold of this value.
     */
    private static final float GRAVITY = 9.81f;

    /**
     * States of the fall machine; getStage maps them to the strings "idle", "freefall", "impact"
     * and "suspected".
     */
    private static final int FALL_IDLE = 0;
    private static final int FALL_MAYBE = 1;
    private static final int FALL_IMPACT = 2;
    private static final int FALL_COOLDOWN = 3;

    /**
     * A peak older than this is replaced by the current magnitude, even when the current one is
     * smaller.
     */
    private static final long PEAK_WINDOW_MS = 5_000L;
    private static final long SECOND_MS = 1000L;

    /**
     * Volatile so that values written by onSample are visible to threads that call the getters.
     */
    private volatile float lastMagnitude = 0f;
    private volatile float recentPeak = 0f;
    private long recentPeakAtMs = 0L;
    // 标记冷却是否由跌倒触发，供 getStage 在冷却态报 suspected
    private boolean cooldownFromHit = false;

    /**
     * In cooldown it reports "suspected" only when cooldownFromHit is set, and the impact path is
     * the only place that enters cooldown.
     */
    public String getStage() {
        switch (fallState) {
            case FALL_MAYBE: return "freefall";
            case FALL_IMPACT: return "impact";
            case FALL_COOLDOWN: return cooldownFromHit ? "suspected" : "idle";
            default: return "idle";
        }
    }

    public float getLastMagnitude() { return lastMagnitude; }

    public float getRecentPeak() { return recentPeak; }

    /**
     * Worked case: a peak of 30 at 1000 ms is kept by a sample of 10 at 6000 ms, because 1000 <
     * 1000 is false. At 6001 ms the same sample replaces the peak with 10.
     */
    private void updateMagnitude(double mag, long nowMs) {
        float m = (float) mag;
        lastMagnitude = m;
        // 简滑动：超 5s 没新峰则重置为当前值，否则只在更大时刷新
        if (recentPeakAtMs < nowMs - PEAK_WINDOW_MS) {
            recentPeak = m;
            recentPeakAtMs = nowMs;
        } else if (m >= recentPeak) {
            recentPeak = m;
            recentPeakAtMs = nowMs;
        }
    }

    // 可调参数
    private float freeFallThreshold = 3.0f;          // m/s²，合加速度低于此视为失重
    private float impactThreshold = 25.0f;           // m/s²，合加速度高于此视为撞击
    private long freeFallMinMs = 100L;               // 失重最少持续时长
    private long impactWindowMs = 1500L;             // 失重后等待撞击的窗口
    private long stillWindowMs = 3000L;              // 静止判定时长
    private float stillThreshold = 1.5f;             // m/s²，静止时合加速度与 g 的偏差上限
    private long fallCooldownMs = 60_000L;           // 单次报警后冷却（cooldown）

    // 无活动参数
    private int idleMinutes = 30;                     // 连续静止分钟数
    private float activityStdThreshold = 0.35f;       // 秒级 std(|acc|) 低于此视为静止
    private long inactivityCooldownMs = 60_000L;       // 报警后冷却（独立于跌倒）

    private Listener listener;

    // —— 算法状态 ——
    private int fallState = FALL_IDLE;
    /**
     * -1 means no below-threshold run is in progress; the first low sample records its own time
     * here.
     */
    private long freeFallStartMs = -1L;
    private long maybeFallAtMs = 0L;
    private long impactAtMs = 0L;
    private long fallCooldownUntilMs = 0L;

    /**
     * -1 means no bucket is open, so the next sample opens one without finalizing anything.
     */
    private long curBucketIdx = -1L;
    /**
     * The count, sum and sum of squares let the per-second variance be computed in constant
     * memory.
     */
    private long bucketN = 0L;
    private double bucketSum = 0.0;
    private double bucketSumSq = 0.0;
    /**
     * Only closed buckets count. A second with no samples opens no bucket, so it neither adds to
     * nor resets this count.
     */
    private long stillSeconds = 0L;
    private long inactivityCooldownUntilMs = 0L;

    public GuardDetector() {}

    public GuardDetector(Listener l) {
        this.listener = l;
    }

    public void setListener(Listener l) { this.listener = l; }

    public void setFreeFallThreshold(float v) { this.freeFallThreshold = v; }
    public void setImpactThreshold(float v) { this.impactThreshold = v; }
    public void setFreeFallMinMs(long v) { this.freeFallMinMs = v; }
    public void setImpactWindowMs(long v) { this.impactWindowMs = v; }
    public void setStillWindowMs(long v) { this.stillWindowMs = v; }
    public void setStillThreshold(float v) { this.stillThreshold = v; }
    public void setFallCooldownMs(long v) { this.fallCooldownMs = v; }
    public void setIdleMinutes(int v) { this.idleMinutes = v; }
    public void setActivityStdThreshold(float v) { this.activityStdThreshold = v; }
    public void setInactivityCooldownMs(long v) { this.inactivityCooldownMs = v; }

    /** 跌倒：撞击后需静止的秒数（最小 1）。 */
    public void setStillSeconds(int v) {
        // The int is multiplied by a long, so the product is a long. For example, 0 or a negative
        // value gives 1000 ms and 5 gives 5000 ms.
        this.stillWindowMs = Math.max(1, v) * SECOND_MS;
    }

    /**
     * 每个传感器事件调用一次。所有状态变更仅由传感器推动。
     */
    public void onSample(float ax, float ay, float az, long nowMs) {
        // Components are widened to double before squaring; a device lying still gives about 9.81.
        double mag = Math.sqrt((double) ax * ax + (double) ay * ay + (double) az * az);
        updateMagnitude(mag, nowMs);
        sampleFall(mag, nowMs);
        sampleInactivity(mag, nowMs);
    }

    /** 重置所有状态。 */
    public void reset() {
        // The listener, the tunable thresholds, lastMagnitude and recentPeak are left unchanged.
        fallState = FALL_IDLE;
        freeFallStartMs = -1L;
        maybeFallAtMs = 0L;
        impactAtMs = 0L;
        fallCooldownUntilMs = 0L;
        cooldownFromHit = false;
        curBucketIdx = -1L;
        bucketN = 0L;
        bucketSum = 0.0;
        bucketSumSq = 0.0;
        stillSeconds = 0L;
        inactivityCooldownUntilMs = 0L;
    }

    // ==================== 跌倒推定 ====================
    private void sampleFall(double mag, long nowMs) {
        // 冷却态：未到期则忽略样本
        if (fallState == FALL_COOLDOWN) {
            // Expiry is noticed only on the next sample. That sample then falls through to the
            // switch as IDLE, so it can already start a new free-fall run.
            if (nowMs < fallCooldownUntilMs) return;
            // 冷却结束，恢复 idle
            fallState = FALL_IDLE;
            freeFallStartMs = -1L;
        }

        switch (fallState) {
            case FALL_IDLE: {
                // Free fall needs an unbroken run of low samples. With samples at 0, 50 and 100 ms
                // all below 3.0, the check at 100 ms gives 100 − 0 ≥ 100 and enters MAYBE.
                if (mag < freeFallThreshold) {
                    if (freeFallStartMs < 0) freeFallStartMs = nowMs;
                    if (nowMs - freeFallStartMs >= freeFallMinMs) {
                        fallState = FALL_MAYBE;
                        maybeFallAtMs = nowMs;
                    }
                } else {
                    freeFallStartMs = -1L;
                }
                return;
            }
            case FALL_MAYBE: {
                // 等撞击
                if (mag > impactThreshold) {
                    fallState = FALL_IMPACT;
                    impactAtMs = nowMs;
                    return;
                }
                // 撞击窗口超时
                if (nowMs - maybeFallAtMs > impactWindowMs) {
                    fallState = FALL_IDLE;
                    freeFallStartMs = -1L;
                }
                return;
            }
            case FALL_IMPACT: {
                // 等待静止 stillWindowMs
                double delta = Math.abs(mag - GRAVITY);
                if (delta < stillThreshold) {
                    // The alarm fires on the first still sample at or after impactAtMs +
                    // stillWindowMs, so with the defaults it comes about 3 s after the impact.
                    if (nowMs - impactAtMs >= stillWindowMs) {
                        // 满足跌倒条件 → 报警 + 冷却
                        fallState = FALL_COOLDOWN;
                        cooldownFromHit = true;
                        fallCooldownUntilMs = nowMs + fallCooldownMs;
                        if (listener != null) listener.onFallSuspected();
                    }
                } else {
                    // 静止被打断 → 重置
                    fallState = FALL_IDLE;
                    freeFallStartMs = -1L;
                }
                return;
            }
            // Any unknown state value falls back to idle.
            default:
                fallState = FALL_IDLE;
        }
    }

    // ==================== 无活动推定 ====================
    private void sampleInactivity(double mag, long nowMs) {
        // 无活动独立冷却
        if (inactivityCooldownUntilMs > 0 && nowMs < inactivityCooldownUntilMs) {
            // 冷却中重置桶，避免立刻再攒
            curBucketIdx = -1L;
            // Clearing the index makes the first sample after cooldown open a fresh bucket.
            // stillSeconds was already zeroed when the alarm fired.
            return;
        }

        // floorDiv keeps buckets aligned to whole seconds, also for negative times. For example,
        // 12 345 ms falls in bucket 12.
        long idx = Math.floorDiv(nowMs, SECOND_MS);
        if (curBucketIdx < 0L) {
            curBucketIdx = idx;
            startBucket(mag);
            return;
        }
        if (idx == curBucketIdx) {
            addToBucket(mag);
            return;
        }
        // 跨秒：关闭当前桶
        finalizeBucket(nowMs);
        curBucketIdx = idx;
        startBucket(mag);
    }

    private void startBucket(double mag) {
        bucketN = 1L;
        bucketSum = mag;
        bucketSumSq = mag * mag;
    }

    private void addToBucket(double mag) {
        bucketN += 1L;
        bucketSum += mag;
        bucketSumSq += mag * mag;
    }

    private void finalizeBucket(long nowMs) {
        if (bucketN <= 0L) return;
        double mean = bucketSum / bucketN;
        // This computes the variance as E[x²] − mean². For samples 9.8 and 10.2, the mean is 10
        // and E[x²] is 100.04, so the variance is 0.04 and the std is 0.2, below 0.35. Rounding
        // can make the result slightly negative, hence the clamp. A bucket with a single sample
        // always has std 0 and counts as still.
        double variance = bucketSumSq / bucketN - mean * mean;
        if (variance < 0) variance = 0;
        double std = Math.sqrt(variance);

        if (std < activityStdThreshold) {
            stillSeconds += 1L;
            // The product is computed in long. If idleMinutes is 0 or negative, the first still
            // bucket fires the alarm.
            long needSeconds = idleMinutes * 60L;
            if (stillSeconds >= needSeconds) {
                // The count restarts, so another full run of still seconds is needed after the
                // cooldown.
                stillSeconds = 0L;
                inactivityCooldownUntilMs = nowMs + inactivityCooldownMs;
                if (listener != null) listener.onInactivitySuspected();
            }
        } else {
            // A single active second restarts the whole count.
            stillSeconds = 0L;
        }
    }
}
