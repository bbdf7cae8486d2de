/*
 * Learns familiar places from a stream of coordinates and reports once when the user stays away
 * from all of them too long. observe drives a small state machine: curPlace holds the index of the
 * place the user is at, -1 when away, -2 before any fix, while dwellSinceMs marks when that state
 * began and strangerAlerted suppresses repeat alerts. Fixes taken while away feed candidate
 * clusters that become familiar places after three visits. Distances use a flat-earth
 * approximation. toJson and fromJson persist both lists but not the state machine.
 */
package com.zalnelin.app;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 地点记忆 + 陌生地徘徊判定(纯算法核)。
 *
 * 它做两件事,且都用 observe(lat,lng,ts) 驱动、**零机器学习、纯坐标聚类(平面近似,够用)**:
 *
 *   1. 自学熟悉点:调用方按自己的频率采点喂进来,
 *      本类把反复停留的位置聚成熟悉点;只出现过一两次的位置停留在候选区。
 *   2. 用熟悉点判"在不在熟悉点":若**离开熟悉点且滞留超过阈值** → observe 返回 true,只报一次。
 *
 * 集中纯逻辑、零 Android 依赖。
 */
public final class PlaceMemory {

    /** 一个地点:中心 + 停留过的次数。 */
    public static final class Place {
        public double lat;
        public double lng;
        public int visits;     // 有效停留次数
        public long lastSeenMs;
        public Place(double lat, double lng, int visits, long lastSeenMs) {
            this.lat = lat; this.lng = lng; this.visits = visits; this.lastSeenMs = lastSeenMs;
        }
    }

    /** 同一聚点内采点需再访这么多次才"晋升"为正式熟悉点(防一次路过污染)。 */
    private static final int PROMOTE_VISITS = 3;

    private final double radiusM;       // 同一聚点的半径(米)
    private final long strangerMs;      // 离开熟悉点且外出滞留超过此毫秒 → 算陌生地徘徊
    private final List<Place> places = new ArrayList<>();      // 已晋升的熟悉点
    private final List<Place> candidates = new ArrayList<>();  // 待晋升的候选点(停留过但未达 N 次)

    // 滞留/所在状态机:-1=外出;>=0=在 places 中的第 N 个点;-2=尚无任何点
    private int curPlace = -2;
    private long dwellSinceMs = 0;
    private boolean strangerAlerted = false;

    public PlaceMemory(double radiusMeters, long strangerDwellMs) {
        // Floors of 30 m and 60 s: a 10 m radius becomes 30, a 20 s dwell becomes 60 s.
        this.radiusM = Math.max(30.0, radiusMeters);
        this.strangerMs = Math.max(60_000L, strangerDwellMs);
    }

    public double radiusMeters() { return radiusM; }
    public int familiarCount() { return places.size(); }
    /**
     * Returns the live list, so changes by the caller change the memory.
     */
    public List<Place> places() { return places; }

    /**
     * 观测一个位置,推进状态机。
     * @return true = 刚判定"陌生地徘徊"(离开熟悉点且外滞留超过阈值)
     */
    public boolean observe(double lat, double lng, long ts) {
        // The very first fix becomes a familiar place at once, skipping the candidate stage.
        if (curPlace == -2) {                       // 第一个点:立刻当熟悉点 + 当前在此点
            places.add(new Place(lat, lng, 1, ts));
            curPlace = 0;
            dwellSinceMs = ts;
            strangerAlerted = false;
            return false;
        }
        int near = nearest(places, lat, lng);
        if (near >= 0) {                            // 落在某熟悉点聚类内 → 回到该点
            Place p = places.get(near);
            // Visits count arrivals, not fixes: ten fixes in a row at the same place add one
            // visit.
            if (curPlace != near) { p.visits++; curPlace = near; dwellSinceMs = ts; strangerAlerted = false; }
            p.lastSeenMs = ts;
            return false;
        }
        // 外出(不在任何熟悉点内)
        if (curPlace != -1) { curPlace = -1; dwellSinceMs = ts; strangerAlerted = false; }
        else if (dwellSinceMs == 0) dwellSinceMs = ts;
        // 自学:聚入/新建候选点,够次数就晋升熟悉点
        learnCandidate(lat, lng, ts);
        // With a 10-minute threshold and away since ts 1,000,000, a fix at 1,600,000 returns true;
        // later fixes return false until the user reaches a familiar place.
        if (!strangerAlerted && (ts - dwellSinceMs) >= strangerMs) {
            strangerAlerted = true;                 // 只报一次,直到回到熟悉点
            return true;
        }
        return false;
    }

    private void learnCandidate(double lat, double lng, long ts) {
        int near = nearest(candidates, lat, lng);
        if (near >= 0) {
            Place c = candidates.get(near);
            // Unlike familiar places, a candidate counts every away fix inside its radius, so
            // three fixes in a row at one spot promote it; the centre stays at the first fix.
            c.visits++;
            c.lastSeenMs = ts;
            if (c.visits >= PROMOTE_VISITS) {       // 晋升为熟悉点
                candidates.remove(near);
                places.add(c);
                // The promoted place is last in the list; when the current fix lies inside it the
                // user counts as there, so the dwell clock resets and the check in observe sees
                // zero dwell and returns false.
                if (curPlace == -1 && near(places.get(places.size() - 1), lat, lng)) {
                    curPlace = places.size() - 1;
                    dwellSinceMs = ts;
                    strangerAlerted = false;
                }
            }
        } else {
            candidates.add(new Place(lat, lng, 1, ts));
        }
    }

    /** 在 list 里找落在半径内且最近的一个,找不到返回 -1。 */
    private int nearest(List<Place> list, double lat, double lng) {
        int best = -1;
        double bestD = Double.MAX_VALUE;
        for (int i = 0; i < list.size(); i++) {
            Place p = list.get(i);
            double d = approxMeters(p.lat, p.lng, lat, lng);
            // Only points within the radius, boundary included, qualify; on equal distance the
            // earlier index wins.
            if (d <= radiusM && d < bestD) { bestD = d; best = i; }
        }
        return best;
    }

    private boolean near(Place p, double lat, double lng) {
        return approxMeters(p.lat, p.lng, lat, lng) <= radiusM;
    }

    /** 平面近似距离(米)——这里只比"是否同一聚点",几十米内精度足够,省掉 Haversine 三角函数。 */
    private static double approxMeters(double aLat, double aLng, double bLat, double bLng) {
        // Equirectangular estimate with 111,320 m per degree; longitude is scaled by the cosine of
        // the mean latitude, so 0.001° of longitude is about 111 m at the equator and 56 m at 60°.
        final double mPerDegLat = 111_320.0;
        double dy = (bLat - aLat) * mPerDegLat;
        double dx = (bLng - aLng) * mPerDegLat * Math.cos(Math.toRadians((aLat + bLat) / 2.0));
        return Math.sqrt(dx * dx + dy * dy);
    }

    public void reset() {
        // Returns to the empty state, so the next fix becomes the first familiar place.
        places.clear(); candidates.clear(); curPlace = -2; dwellSinceMs = 0; strangerAlerted = false;
    }

    // ===== 持久化(让记忆活过 APP 重启)=====

    public String toJson() {
        // Only the two lists are written; on failure the empty string is returned, which fromJson
        // reads as empty memory.
        try {
            JSONObject o = new JSONObject();
            o.put("places", arr(places));
            o.put("candidates", arr(candidates));
            return o.toString();
        } catch (Exception e) { return ""; }
    }

    private static JSONArray arr(List<Place> list) {
        JSONArray a = new JSONArray();
        // An exception stops the loop, so the array holds only the places written before it.
        try {
            for (Place p : list) {
                JSONObject o = new JSONObject();
                o.put("lat", p.lat); o.put("lng", p.lng); o.put("visits", p.visits);
                o.put("lastSeenMs", p.lastSeenMs);
                a.put(o);
            }
        } catch (Exception ignored) {}
        return a;
    }

    /** 从 toJson 的串还原记忆(供重启续命);解析失败返回空记忆、不抛。 */
    public static PlaceMemory fromJson(String json, double radiusMeters, long strangerDwellMs) {
        // The constructor applies the radius and dwell floors again.
        PlaceMemory m = new PlaceMemory(radiusMeters, strangerDwellMs);
        if (json == null || json.isEmpty()) return m;
        try {
            JSONObject o = new JSONObject(json);
            read(o.optJSONArray("places"), m.places);
            read(o.optJSONArray("candidates"), m.candidates);
            // Starts away with a zero clock; with no places, curPlace stays -2 so the first fix
            // becomes a place even though candidates were restored.
            if (!m.places.isEmpty()) m.curPlace = -1; // 恢复后从"外出"起步,由新一轮采点定位
        } catch (Exception ignored) {}
        return m;
    }

    private static void read(JSONArray a, List<Place> into) {
        if (a == null) return;
        try {
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                if (o == null) continue;
                // A missing lat or lng reads as NaN, and such a place never falls within the
                // radius because comparisons with NaN are false.
                into.add(new Place(o.optDouble("lat"), o.optDouble("lng"),
                        o.optInt("visits", 1), o.optLong("lastSeenMs", 0)));
            }
        } catch (Exception ignored) {}
    }
}
