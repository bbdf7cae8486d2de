/*
 * Provides seven independent, stateful detectors as static nested classes that take raw sensor or
 * audio values together with caller-supplied millisecond timestamps. Each onSample, onAccel or
 * onFrame call updates the instance's own buffers, counters or cooldowns and reports whether, or
 * which, event fired, so one instance should follow one input stream in time order. Constructors
 * clamp every numeric parameter to a minimum (and, for some, relative to another parameter) before
 * use. The shared mag helper gives the Euclidean magnitude of a 3-axis vector, which is compared
 * against GRAVITY or thresholds derived from it.
 */
package com.zalnelin.app;

/**
 * 离线检测算法库（纯数学、零依赖）。
 *
 * 设计原则
 * - 算法不碰 Android API，直接喂数组就能验证。
 * - 所有状态都在这个类里用 member field 管，重置方法显式暴露。
 * - 阈值全部可注入（构造参数）。
 */
public final class OfflineDetectors {

    private OfflineDetectors() {}

    private static final float GRAVITY = 9.81f;

    /* ============================================================
     * 1) 摇晃手势 —— 窗口内 N 次过阈往返
     * ============================================================ */
    public static final class ShakeGesture {
        /**
         * Clamped in the constructor: required ≥ 2, windowMs ≥ 400, amplitude ≥ 0.5, cooldownMs ≥
         * 1000.
         */
        private final int required;
        private final long windowMs;
        private final float amplitude;
        private final long cooldownMs;
        private int count = 0; // 落在一次摇晃里的「摇幅」数
        private int dir = 0;   // +1 高于重力 / -1 低于重力 / 0 初始
        /**
         * Timestamps of the swings counted so far, oldest at index 0, sized to hold exactly
         * required entries.
         */
        private final long[] swingAt;
        private long cooldownUntil = 0;

        public ShakeGesture(int required, long windowMs, float amplitude, long cooldownMs) {
            this.required = Math.max(2, required);
            this.windowMs = Math.max(400, windowMs);
            this.amplitude = Math.max(0.5f, amplitude);
            this.cooldownMs = Math.max(1000, cooldownMs);
            this.swingAt = new long[this.required];
        }

        /** 当前正在累计的摇幅数，可用来显示进度 */
        public int progress() { return count; }

        /**
         * A swing is a reversal of the sign of (magnitude − gravity) beyond amplitude; the gesture
         * fires when required swings fall within windowMs of the first one, then starts a
         * cooldown.
         */
        public boolean onSample(float x, float y, float z, long nowMs) {
            if (nowMs < cooldownUntil) return false;
            // Near zero when the device is at rest, positive when pushed and negative when
            // released.
            float a = (float) mag(x, y, z) - GRAVITY;
            // Small deviations neither count nor reset dir, so a reversal may be separated by
            // quiet samples.
            if (Math.abs(a) < amplitude) return false;
            int newDir = a > 0 ? 1 : -1;
            if (newDir == dir) return false; // 必须往返才算一次
            dir = newDir;
            // 距上一次摇幅超窗就清零
            if (count > 0 && nowMs - swingAt[count - 1] > windowMs) count = 0;
            if (count < required) { swingAt[count] = nowMs; count += 1; }
            // Example: required 3, windowMs 1000, swings at 0, 300, 700 ms; 700−0 ≤ 1000 so the
            // gesture fires and state resets.
            if (count >= required && nowMs - swingAt[0] <= windowMs) {
                count = 0; dir = 0; cooldownUntil = nowMs + cooldownMs;
                return true;
            }
            // 满员了但超窗 → 滑窗：把最旧时间戳踢掉，让新摇幅接上
            if (count >= required) {
                // After this shift swingAt holds the last `required` - 1 swings, so the next
                // reversal is checked against a sliding window.
                for (int i = 0; i < required - 1; i++) swingAt[i] = swingAt[i + 1];
                // Example: required 3, windowMs 1000, swings at 0, 600, 1200 ms leave swingAt as
                // {600, 1200} with count 2; a swing at 1500 completes {600, 1200, 1500}, and
                // 1500−600 = 900 fires.
                count = required - 1;
            }
            return false;
        }
        public void reset() { count = 0; dir = 0; }
    }

    /* ============================================================
     * 2) 气压暴雨预警 —— 窗口内气压从最高点下降 ≥ X hPa
     * ============================================================ */
    public static final class PressureStorm {
        private final long windowMs;
        private final float dropHpa;
        /**
         * Ring buffer of the last 512 readings; next is the write slot and size counts filled
         * slots up to 512.
         */
        private final long[] times = new long[512];
        private final float[] hpa = new float[512];
        private int next = 0, size = 0;
        public float lastMax = 0;

        public PressureStorm(long windowMs, float dropHpa) {
            // Window clamped to at least one minute and drop to at least 1 hPa.
            this.windowMs = Math.max(60_000, windowMs);
            this.dropHpa = Math.max(1f, dropHpa);
        }
        /**
         * Fires on every sample whose reading is at least dropHpa below the highest reading in the
         * window. Example: dropHpa 3, window max 1012.0, current 1008.5 gives 3.5 ≥ 3, true.
         */
        public boolean onSample(float p, long sensorMs) {
            times[next] = sensorMs; hpa[next] = p;
            next = (next + 1) % 512;
            if (size < 512) size++;
            // 只取 [t - windowMs, t] 内的点
            int start = size < 512 ? 0 : next;
            float max = -Float.MAX_VALUE;
            for (int i = 0; i < size; i++) {
                int idx = (start + i) % 512;
                // Readings older than windowMs before this sample are ignored; beyond 512 samples
                // older readings are gone even if still inside the window.
                if (sensorMs - times[idx] > windowMs) continue;
                if (hpa[idx] > max) max = hpa[idx];
            }
            if (max == -Float.MAX_VALUE) return false;
            float d = max - p;
            return d >= dropHpa;
        }
        public void reset() { size = 0; next = 0; }
    }

    /* ============================================================
     * 3) 周期震动 —— 加速度合量的节律频率落在频带内
     * 两个模式：
     *   - MODE_SEIZURE 频带内节律震颤持续 sustainMs → 事件
     *   - MODE_BREATH 连续 sustainMs 没有频带内的呼吸节律 → 事件
     * ============================================================ */
    public static final class PeriodicVibration {
        /**
         * In MODE_SEIZURE an in-band rhythm is the alarm; in MODE_BREATH its absence is.
         */
        public static final int MODE_SEIZURE = 0;
        public static final int MODE_BREATH  = 1;

        private final long windowMs;
        private final float ampThreshold;
        private final float minHz, maxHz;
        private final long sustainMs;   // 持续成立 N ms 才算一次事件（防误报）
        private final long cooldownMs;
        private final int mode;

        /**
         * Ring buffer capacity for magnitudes and timestamps; the analysed span is whatever these
         * 320 samples cover.
         */
        private static final int CAP = 320;
        private final float[] vals = new float[CAP];
        private final long[]  times = new long[CAP];
        private int next = 0, size = 0;
        private long lastEvalMs = 0;
        private long abnormalAccumMs = 0; // 连续异常态累积，遇正常清零
        private long lastBreathMs = 0;
        private long cooldownUntil = 0;

        public PeriodicVibration(int mode, long windowMs, float ampThreshold, float minHz, float maxHz, long sustainMs, long cooldownMs) {
            this.mode = mode;
            this.windowMs = Math.max(1000, windowMs);
            this.ampThreshold = Math.max(0.01f, ampThreshold);
            this.minHz = Math.max(0.05f, minHz);
            // maxHz is forced at least 0.05 Hz above minHz so the band is never empty.
            this.maxHz = Math.max(this.minHz + 0.05f, maxHz);
            this.sustainMs = Math.max(1000, sustainMs);
            this.cooldownMs = Math.max(1000, cooldownMs);
        }

        /** 观测 1 帧加速度合量。返回 true 说明本周期判了事件 */
        public boolean onSample(float x, float y, float z, long nowMs) {
            float m = (float) mag(x, y, z);
            vals[next] = m; times[next] = nowMs;
            next = (next + 1) % CAP;
            if (size < CAP) size++;

            // Needs at least 16 samples before any estimate.
            if (size < 16) return false;
            if (lastEvalMs != 0 && nowMs - lastEvalMs < 500) return false; // 500ms 评一次
            // Time credited to the abnormal accumulator; the first evaluation assumes 500 ms.
            long dt = lastEvalMs == 0 ? 500 : (nowMs - lastEvalMs);
            lastEvalMs = nowMs;

            // 缓冲区覆盖的时长不够窗口（最多要求 2s）就不评
            int start = size < CAP ? 0 : next;
            long tEnd = times[(next + CAP - 1) % CAP];
            long tStart = times[start];
            long actualWindow = tEnd - tStart;
            // Example: windowMs 5000 only requires the buffer to cover 2000 ms, since the
            // requirement is capped at 2 s.
            if (actualWindow < Math.min(windowMs, 2000)) return false;

            // 均值
            double sum = 0; int n = size;
            float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
            for (int i = 0; i < n; i++) {
                int idx = (start + i) % CAP;
                sum += vals[idx];
                if (vals[idx] < min) min = vals[idx];
                if (vals[idx] > max) max = vals[idx];
            }
            double mean = sum / n;

            // 零交叉率 → 频率 ≈ 零交叉数 / (2 × 样本时长)
            int cross = 0; double prev = 0;
            // Counts sign changes of the deviation from the mean; a sample exactly at the mean
            // sets prev to zero, so the following change is not counted.
            for (int i = 0; i < n; i++) {
                int idx = (start + i) % CAP; double a = vals[idx] - mean;
                if (i > 0 && ((prev > 0 && a < 0) || (prev < 0 && a > 0))) cross++;
                prev = a;
            }
            float amp = max - min;
            // Each cycle crosses the mean twice. Example: 8 crossings over 2000 ms gives 8 / (2 ×
            // 2.0) = 2 Hz.
            float freq = actualWindow > 0 ? (float) (cross / (2.0 * (actualWindow / 1000.0))) : 0;

            // Public diagnostics of the latest evaluation; lastFreqHz is −1 until the first one.
            this.lastFreqHz = freq;
            this.lastPeakToPeak = amp;

            // Needs both an in-band frequency and enough peak-to-peak range; in MODE_BREATH this
            // means breathing was seen.
            boolean abnormal = freq >= minHz && freq <= maxHz && amp >= ampThreshold;

            if (mode == MODE_SEIZURE) {
                // 持续成立 sustainMs 才算一次；正常就清零
                if (nowMs < cooldownUntil) return false;
                if (abnormal) {
                    abnormalAccumMs += dt;
                    // Example: sustainMs 3000 with evaluations every 500 ms fires on the sixth
                    // consecutive abnormal evaluation; one normal evaluation in between restarts
                    // the count.
                    if (abnormalAccumMs >= sustainMs) {
                        abnormalAccumMs = 0;
                        cooldownUntil = nowMs + cooldownMs;
                        return true;
                    }
                } else {
                    abnormalAccumMs = 0;
                }
                return false;
            } else {
                // MODE_BREATH：节律落带即刷新；连续 sustainMs 没有落带节律才记事件
                if (abnormal) {
                    lastBreathMs = nowMs;
                    abnormalAccumMs = 0;
                    return false;
                }
                // The first evaluation without breathing starts the timer instead of firing
                // immediately.
                if (lastBreathMs == 0) { lastBreathMs = nowMs; return false; }
                if (nowMs < cooldownUntil) return false;
                // Example: sustainMs 10000 with breathing last seen at t = 2000 fires at the first
                // non-breathing evaluation at or after t = 12000.
                if (nowMs - lastBreathMs >= sustainMs) {
                    lastBreathMs = nowMs; cooldownUntil = nowMs + cooldownMs;
                    return true;
                }
                return false;
            }
        }

        public float lastFreqHz = -1f;
        public float lastPeakToPeak = 0f;

        public void reset() { size = 0; next = 0; lastEvalMs = 0; abnormalAccumMs = 0; lastBreathMs = 0; lastFreqHz = -1; lastPeakToPeak = 0; }
    }

    /* ============================================================
     * 4) PDR 计步器 —— 加速度合量先高过 stepHigh 再低于 stepLow = 1 步，按 heading 累加位移
     * ============================================================ */
    public static final class Pdr {
        /**
         * Hysteresis band: a step needs the magnitude to rise above stepHigh and then fall below
         * stepLow.
         */
        private final float stepHigh, stepLow; // 滞环
        private final long refractoryMs;
        private final float stepLenM;
        private boolean above = false;
        private long lastStepAt = 0;
        private long steps = 0;
        private double x = 0, y = 0;
        private float headingDeg = 0; // 度，0 北

        /* highThresh / lowThresh 单位 m/s²，refractory 每步至少间隔；stepLen 单位米 */
        public Pdr(float highThresh, float lowThresh, long refractoryMs, float stepLenMeters) {
            // stepHigh is at least 9.9 m/s², just above GRAVITY, and stepLow is kept at least 0.1
            // below it.
            this.stepHigh = Math.max(9.9f, highThresh);
            this.stepLow = Math.min(this.stepHigh - 0.1f, lowThresh);
            this.refractoryMs = Math.max(200, refractoryMs);
            this.stepLenM = Math.max(0.3f, stepLenMeters);
        }
        public void setHeading(float deg) { this.headingDeg = deg; }

        public boolean onAccel(float x, float y, float z, long nowMs) {
            double m = mag(x, y, z);
            // The refractory period only gates the rise, measured from the previous step's fall.
            if (!above && m > stepHigh && (nowMs - lastStepAt >= refractoryMs)) {
                this.above = true;
            } else if (above && m < stepLow) {
                this.above = false;
                this.lastStepAt = nowMs;
                steps += 1;
                // Heading 0 is north, with x east and y north. Example: heading 90°, step 0.7 m
                // adds 0.7 to x and about 0 to y.
                double rad = Math.toRadians(headingDeg);
                this.x += stepLenM * Math.sin(rad);
                this.y += stepLenM * Math.cos(rad);
                return true;
            }
            return false;
        }
        public long steps() { return steps; }
        public double x() { return x; }
        public double y() { return y; }
        /**
         * Straight-line displacement from the start, not path length; walking out and back gives
         * about zero.
         */
        public double distance() { return Math.sqrt(x * x + y * y); }
        public void reset() { above = false; steps = 0; x = 0; y = 0; }
    }

    /* ============================================================
     * 5) 光感深夜判定 —— 深夜从暗处亮起才算事件，要先回到暗处才有下一次
     * ============================================================ */
    public static final class LightNight {
        private final float darkLux, brightLux;
        private final long refractoryMs;
        private long lastTripMs = 0;
        private boolean bright = false;

        public LightNight(float darkLux, float brightLux, long refractoryMs) {
            // darkLux ≥ 1, brightLux at least 1 lux above darkLux, and refractory at least 30 s.
            this.darkLux = Math.max(1f, darkLux);
            this.brightLux = Math.max(this.darkLux + 1f, brightLux);
            this.refractoryMs = Math.max(30_000, refractoryMs);
        }
        /**
         * @param night true 表示当前是深夜，false 就不判事件。
         *              非深夜也要喂采样，用来记住当前是否已亮，
         *              这样白天一直亮着进入深夜时不记事件。
         */
        public boolean onSample(float lux, long nowMs, boolean night) {
            if (!night) {
                this.bright = lux > brightLux;
                return false;
            }
            if (lux > brightLux) {
                boolean wasBright = bright;
                bright = true;
                // Fires only on a dark-to-bright transition outside the refractory period; a
                // blocked transition still sets bright, so the light must go dark again before
                // another trip.
                if (!wasBright && (nowMs - lastTripMs) >= refractoryMs) {
                    lastTripMs = nowMs; return true;
                }
            } else if (lux < darkLux) {
                bright = false; // 回到暗处后，下次点亮再算一次
            }
            return false;
        }
        public void reset() { bright = false; }
    }

    /* ============================================================
     * 6) 碰撞守卫 —— 陀螺仪合量超阈 → 翻车；加速度合量超过 impactG 倍重力 → 急刹
     * 冷却期内不重复记事件
     * ============================================================ */
    public static final class CrashGuard {
        private final float impactG;
        private final float gyroThreshold;
        private final long cooldownMs;
        private long cooldownUntil = 0;

        public CrashGuard(float impactG, float gyroThreshold, long cooldownMs) {
            // impactG is in multiples of GRAVITY (at least 1.2) and gyroThreshold in the units of
            // the gyroscope input (at least 3).
            this.impactG = Math.max(1.2f, impactG);
            this.gyroThreshold = Math.max(3f, gyroThreshold);
            this.cooldownMs = Math.max(3_000, cooldownMs);
        }
        public String onSample(float ax, float ay, float az, float gx, float gy, float gz, long nowMs) {
            if (nowMs < cooldownUntil) return null;
            double a = mag(ax, ay, az);
            double g = mag(gx, gy, gz);
            String kind = null;
            // Rotation is checked first, so a sample exceeding both thresholds reports "rollover".
            // Example: impactG 3 means acceleration above 29.43 m/s² reports "brake".
            if (g > gyroThreshold) kind = "rollover";
            else if (a > impactG * GRAVITY) kind = "brake";
            if (kind != null) cooldownUntil = nowMs + cooldownMs;
            return kind;
        }
        public void reset() { cooldownUntil = 0; }
    }

    /* ============================================================
     * 7) 环境声音检测 —— 咳嗽 / 打鼾 / 人声
     * 算法：按帧算 RMS + 过零率(ZCR)，结合上一帧音量判瞬态
     *   咳嗽：瞬态 + RMS 高 + ZCR 高
     *   打鼾：中等音量 + ZCR 低
     * 只返回帧级特征。
     * ============================================================ */
    public static final class SoundScene {
        /**
         * Feature record for one audio frame; all flags stay false for null or empty input.
         */
        public static final class Frame {
            public float level = 0;    // 0~1
            public float zcr = 0;      // 0~1 相邻符号变化次数占比
            public boolean voiced = false;
            public boolean onset = false;
            public boolean coughLike = false;
            public boolean snoreLike = false;
        }
        private final float voicedLevel;
        private float prevLevel = 0;
        private long prevMs = 0;

        public SoundScene(float voicedLevel) {
            this.voicedLevel = Math.max(0.005f, voicedLevel);
        }
        /**
         * Reads the first n entries of samples, so n must not exceed the array length; timing
         * fields compare with the previous call.
         */
        public Frame onFrame(short[] samples, int n, long nowMs) {
            Frame f = new Frame();
            if (samples == null || n <= 0) return f;
            double s2 = 0;
            int zc = 0;
            int prevSign = 0;
            for (int i = 0; i < n; i++) {
                // Squares are summed in double so large 16-bit values cannot overflow an int.
                s2 += (double) samples[i] * samples[i];
                int sign = samples[i] > 0 ? 1 : (samples[i] < 0 ? -1 : 0);
                // Zero samples neither count nor break the sign run, so +,0,− is one crossing.
                if (sign != 0) {
                    if (prevSign != 0 && sign != prevSign) zc++;
                    prevSign = sign;
                }
            }
            // Dividing by 32768 scales full-scale 16-bit audio to about 1. Example: a constant
            // ±16384 signal gives 0.5.
            float rms = (float) (Math.sqrt(s2 / n) / 32768.0);
            float zcr = (float) zc / n;
            f.level = rms; f.zcr = zcr;
            f.voiced = rms >= voicedLevel;
            // Onset, cough and snore flags need a previous frame less than 1 s earlier with time
            // advancing, so the first frame after construction or reset only reports level, zcr
            // and voiced.
            if (prevMs != 0 && nowMs - prevMs > 0 && nowMs - prevMs < 1000) {
                // Example: previous level 0.05 and current 0.25 gives a jump of 0.20 > 0.15 with
                // level > 0.2, so onset is true.
                f.onset = (rms - prevLevel) > 0.15f && rms > 0.2f;
                // 咳嗽：瞬态冲击 + 高 ZCR（高频）
                f.coughLike = f.onset && zcr > 0.08f && rms > 0.22f;
                // 打鼾：中等音量、较低 ZCR（浊音）
                f.snoreLike = rms > 0.06f && rms < 0.6f && zcr < 0.05f;
            }
            prevLevel = rms; prevMs = nowMs;
            return f;
        }
        public void reset() { prevLevel = 0; prevMs = 0; }
    }

    /* ============================================================
     * 公共工具
     * ============================================================ */
    private static double mag(float x, float y, float z) {
        // Each component is widened to double before squaring.
        return Math.sqrt((double) x * x + (double) y * y + (double) z * z);
    }
}
