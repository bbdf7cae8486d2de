/*
 * Tests the pure detection rules with hand-built sample streams and explicit millisecond
 * timestamps, as plain JUnit with no Robolectric runner. Each test feeds samples in time order and
 * asserts the exact sample on which a rule fires or stays silent, so the expected times encode
 * each detector's window, cooldown and threshold arguments. Helpers build the inputs: rhythm() a
 * sine on the z axis, wave() a square wave of PCM samples, fall() a free fall followed by an
 * impact, and bpm() a pulse trace for PpgHeartReader.
 */
package com.zalnelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalnelin.app.OfflineDetectors.PeriodicVibration;
import com.zalnelin.app.OfflineDetectors.SoundScene;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** 纯算法规则：各检测器的触发与防护、跌倒/无活动、地点记忆、心率估计、方位。 */
public class DetectorRulesTest {

    @Test
    public void shakeNeedsReversalsInsideASlidingWindow() {
        // Swings alternate the z reading between 15 and 3; a repeated side, as at 100, does not
        // count.
        OfflineDetectors.ShakeGesture g = new OfflineDetectors.ShakeGesture(3, 800, 3f, 2000);
        assertFalse(g.onSample(0, 0, 15, 0));
        assertFalse(g.onSample(0, 0, 15, 100)); // same side again: not a swing
        assertFalse(g.onSample(0, 0, 3, 300));
        assertTrue(g.onSample(0, 0, 15, 700));
        assertFalse(g.onSample(0, 0, 3, 900)); // cooldown
        // slow swings never fire; the first three that fit in 800 ms do
        for (long t = 3000; t <= 5000; t += 500) assertFalse(g.onSample(0, 0, t % 1000 == 0 ? 15 : 3, t));
        // Loop swings are 500 ms apart, so no three fit in 800 ms; the swing at 5300 makes 4500,
        // 5000 and 5300 span exactly 800 ms, and it fires.
        assertTrue(g.onSample(0, 0, 3, 5300));
    }

    @Test
    public void pressureDropCountsFromThePeakInsideTheWindow() {
        // At 70000 the window starts at 10000, so the peak is 1012 and the drop is only 1.5; at
        // 80000 the same peak gives 2.1, which reaches the 2 hPa limit.
        OfflineDetectors.PressureStorm p = new OfflineDetectors.PressureStorm(60_000, 2f);
        assertFalse(p.onSample(1013f, 0));
        assertFalse(p.onSample(1012f, 30_000));
        assertFalse(p.onSample(1010.5f, 70_000)); // 1013 has left the window
        assertTrue(p.onSample(1009.9f, 80_000));
    }

    /** Feeds a rhythm of hz (amp m/s² around gravity) from..to; the first firing time or -1. */
    private static long rhythm(PeriodicVibration p, double hz, double amp, long from, long to, long step) {
        // Samples a sine of hz around gravity on z every step ms, from inclusive and to exclusive.
        for (long t = from; t < to; t += step) {
            if (p.onSample(0, 0, (float) (9.81 + amp * Math.sin(2 * Math.PI * hz * t / 1000.0)), t)) return t;
        }
        return -1;
    }

    @Test
    public void periodicVibrationSeizureSustainsAndBreathAbsenceFires() {
        PeriodicVibration s = new PeriodicVibration(PeriodicVibration.MODE_SEIZURE, 2000, 1f, 2f, 5f, 2000, 10_000);
        assertEquals(4800, rhythm(s, 3, 2, 1000, 20_000, 20)); // 2 s span, then 2 s sustained
        // Feeding resumes at 4820, right after the firing at 4800, and ten seconds of the same
        // rhythm stay silent.
        assertEquals(-1, rhythm(s, 3, 2, 4820, 14_800, 20)); // cooldown
        // A fresh detector never fires on an 8 Hz rhythm, so the rhythm rate decides it, not just
        // the amplitude.
        assertEquals(-1, rhythm(new PeriodicVibration(PeriodicVibration.MODE_SEIZURE, 2000, 1f, 2f, 5f, 2000, 10_000), 8, 2, 1000, 20_000, 20));

        PeriodicVibration b = new PeriodicVibration(PeriodicVibration.MODE_BREATH, 2000, 0.1f, 0.1f, 0.7f, 10_000, 10_000);
        // A steady 0.3 Hz motion through 60 s keeps breath mode quiet; only the flat input fires.
        assertEquals(-1, rhythm(b, 0.3, 1, 1000, 60_000, 50));
        PeriodicVibration still = new PeriodicVibration(PeriodicVibration.MODE_BREATH, 2000, 0.1f, 0.1f, 0.7f, 10_000, 10_000);
        assertEquals(13_250, rhythm(still, 0, 0, 1000, 60_000, 50)); // timer starts at the first evaluation
    }

    @Test
    public void pdrCountsHysteresisStepsAlongTheHeading() {
        // A step counts when the magnitude rises above 11 and then falls below 9, outside the 300
        // ms refractory time after the last step.
        OfflineDetectors.Pdr pdr = new OfflineDetectors.Pdr(11, 9, 300, 0.7f);
        long T = 1_000_000;
        pdr.setHeading(90);
        assertFalse(pdr.onAccel(0, 0, 12, T));
        assertTrue(pdr.onAccel(0, 0, 8, T + 100));
        assertFalse(pdr.onAccel(0, 0, 12, T + 200)); // refractory: not armed
        assertFalse(pdr.onAccel(0, 0, 8, T + 250));
        pdr.setHeading(0);
        assertFalse(pdr.onAccel(0, 0, 12, T + 500));
        assertFalse(pdr.onAccel(0, 0, 10, T + 550)); // not below stepLow
        assertTrue(pdr.onAccel(0, 0, 8, T + 600));
        assertEquals(2, pdr.steps());
        // The two steps, taken at headings 90 and 0, each add the 0.7 step length to a different
        // axis.
        assertEquals(0.7, pdr.x(), 1e-6);
        assertEquals(0.7, pdr.y(), 1e-6);
    }

    @Test
    public void lightNightFiresOnDarkToBrightOnly() {
        // The boolean argument says whether it is night; only a rise from dark to bright at night
        // fires.
        OfflineDetectors.LightNight l = new OfflineDetectors.LightNight(5, 50, 60_000);
        long t = 1_000_000;
        assertFalse(l.onSample(100, t, false));
        assertFalse(l.onSample(100, t + 10, true)); // already lit at nightfall
        assertFalse(l.onSample(1, t + 20, true));
        assertTrue(l.onSample(100, t + 30, true));
        assertFalse(l.onSample(1, t + 40, true));
        assertFalse(l.onSample(100, t + 20_000, true)); // refractory consumes it
        assertFalse(l.onSample(100, t + 70_000, true)); // still bright
        assertFalse(l.onSample(1, t + 80_000, true));
        // The last firing was at t + 30, so at t + 90000 the 60000 refractory time has passed and
        // the rise from t + 80000 fires.
        assertTrue(l.onSample(100, t + 90_000, true));
    }

    @Test
    public void crashGuardPrefersRolloverThenCoolsDown() {
        // onSample returns a label or null; after rollover at 2000, the 5000 ms cooldown keeps
        // 6999 silent and lets brake through at exactly 7000.
        OfflineDetectors.CrashGuard c = new OfflineDetectors.CrashGuard(2f, 5f, 5000);
        assertNull(c.onSample(0, 0, 9.81f, 0, 0, 1, 1000));
        assertEquals("rollover", c.onSample(0, 0, 30, 6, 0, 0, 2000));
        assertNull(c.onSample(0, 0, 30, 0, 0, 0, 6999));
        assertEquals("brake", c.onSample(0, 0, 20, 0, 0, 0, 7000));
    }

    /**
     * Square wave of 1024 samples whose sign flips every half samples: half 1 alternates fastest,
     * half 64 slowly.
     */
    private static short[] wave(int amp, int half) {
        short[] v = new short[1024];
        for (int i = 0; i < v.length; i++) v[i] = (short) ((i / half) % 2 == 0 ? amp : -amp);
        return v;
    }

    @Test
    public void soundSceneJudgesCoughAndSnoreAgainstARecentFrame() {
        SoundScene s = new SoundScene(0.02f);
        // Cough is loud with fast flips and snore quieter with slow flips, while quiet stays under
        // the voicing threshold.
        short[] quiet = wave(100, 1), cough = wave(20000, 1), snore = wave(8000, 64);
        SoundScene.Frame f = s.onFrame(cough, 1024, 1000);
        assertTrue(f.voiced);
        assertFalse(f.onset); // no previous frame
        assertFalse(s.onFrame(quiet, 1024, 1100).voiced);
        f = s.onFrame(cough, 1024, 1200);
        assertTrue(f.onset && f.coughLike && !f.snoreLike);
        f = s.onFrame(snore, 1024, 1300);
        assertTrue(f.snoreLike && !f.onset && !f.coughLike);
        s.onFrame(quiet, 1024, 1400);
        assertFalse(s.onFrame(cough, 1024, 2400).onset); // gap of 1 s
    }

    /**
     * Four near-zero samples 50 ms apart, then a 30 m/s² spike 200 ms after the start, whose time
     * is returned; fall(d, 10100) hits at 10300.
     */
    private static long fall(GuardDetector d, long t) {
        for (long end = t + 150; t <= end; t += 50) d.onSample(0, 0, 1, t);
        d.onSample(0, 0, 30, t);
        return t;
    }

    @Test
    public void guardDetectorFallNeedsStillnessAndInactivityNeedsStillSeconds() {
        final int[] hits = new int[2];
        GuardDetector d = new GuardDetector(new GuardDetector.Listener() {
            @Override public void onFallSuspected() { hits[0]++; }
            @Override public void onInactivitySuspected() { hits[1]++; }
        });
        // Two near-zero samples 100 ms apart already move the stage to freefall.
        d.onSample(0, 0, 1, 10_000);
        d.onSample(0, 0, 1, 10_100);
        assertEquals("freefall", d.getStage());
        long hit = fall(d, 10_100);
        assertEquals("impact", d.getStage());
        // Still samples up to 2500 ms after the impact are not enough; the one at 3000 ms fires.
        for (long t = hit + 500; t < hit + 3000; t += 500) d.onSample(0, 0, 9.8f, t);
        assertEquals(0, hits[0]);
        d.onSample(0, 0, 9.8f, hit + 3000);
        assertEquals(1, hits[0]);
        assertEquals("suspected", d.getStage());
        d.reset();
        hit = fall(d, 20_000);
        d.onSample(0, 0, 15, hit + 500); // moving after the impact
        d.onSample(0, 0, 9.8f, hit + 3000);
        assertEquals(1, hits[0]);
        assertEquals("idle", d.getStage());

        d.reset();
        d.setIdleMinutes(1);
        // The last active sample is at 59750, so the 60 s of stillness are complete only at
        // 120000, not at 119750.
        for (long t = 0; t < 120_000; t += 250) {
            boolean active = t >= 59_000 && t < 60_000; // one active second resets the count
            d.onSample(0, 0, active ? (t % 500 == 0 ? 5 : 15) : 9.81f, t);
        }
        assertEquals(0, hits[1]);
        d.onSample(0, 0, 9.81f, 120_000);
        assertEquals(1, hits[1]);
    }

    @Test
    public void placeMemoryLearnsPlacesAndReportsStrangerDwellOnce() {
        PlaceMemory m = new PlaceMemory(50, 60_000);
        // Three more fixes at 30.01 turn it into a second familiar place.
        assertFalse(m.observe(30, 120, 0));
        for (int i = 1; i <= 3; i++) assertFalse(m.observe(30.01, 120, i * 1000L)); // third visit promotes
        assertEquals(2, m.familiarCount());
        assertFalse(m.observe(30.02, 120, 10_000)); // leaves
        // The stranger spot is reported once 60000 ms have passed since leaving at 10000, then not
        // again until a familiar place re-arms it.
        assertTrue(m.observe(30.03, 120, 70_000));
        assertFalse(m.observe(30.04, 120, 80_000));
        assertFalse(m.observe(30, 120, 90_000)); // home again re-arms
        assertFalse(m.observe(30.05, 120, 100_000));
        assertTrue(m.observe(30.06, 120, 160_000));

        // A toJson round trip keeps both familiar places and the pending candidate; malformed json
        // gives an empty memory.
        PlaceMemory r = PlaceMemory.fromJson(m.toJson(), 50, 60_000);
        assertEquals(2, r.familiarCount());
        assertFalse(r.observe(30.05, 120, 200_000)); // restored state starts outside
        assertTrue(r.observe(30.07, 120, 260_000));
        assertFalse(r.observe(30.05, 120, 270_000)); // restored candidate's third visit promotes it
        assertEquals(3, r.familiarCount());
        assertEquals(0, PlaceMemory.fromJson("{bad", 50, 60_000).familiarCount());
    }

    /**
     * n samples every step ms of a sine of hz around 120, starting at 1_000_000.
     */
    private static int bpm(double hz, int n, long step, double amp) {
        List<Long> ts = new ArrayList<>();
        List<Float> vs = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            ts.add(1_000_000 + i * step);
            vs.add((float) (120 + amp * Math.sin(2 * Math.PI * hz * i * step / 1000.0)));
        }
        return PpgHeartReader.estimateBpm(ts, vs);
    }

    @Test
    public void estimateBpmCountsPulsePeaksWithinLimits() {
        // 251 samples at 40 ms span 10000 ms, and 1.2 Hz is 72 beats per minute; 100 samples span
        // only 3960 ms.
        assertEquals(72, bpm(1.2, 251, 40, 5));
        assertEquals(-1, bpm(1.2, 100, 40, 5)); // under 5 s
        assertEquals(-1, bpm(1.2, 251, 40, 0)); // no pulse
        assertEquals(-1, bpm(0.5, 251, 40, 5)); // 30 bpm is out of range
    }

    @Test
    public void cardinalCentresEightSectors() {
        // -90 and -400 show that negative and out-of-range angles are wrapped, 350 lies within the
        // north sector, and 22.5 on a boundary falls into the next sector.
        float[] deg = {0, 350, 22.5f, 100, 200, -90, -400};
        String[] want = {"正北", "正北", "东北", "正东", "正南", "正西", "正北"};
        for (int i = 0; i < deg.length; i++) assertEquals(want[i], OrientationGuide.cardinal(deg[i]));
    }
}
