/*
 * Wraps the private SharedPreferences file "offline" in static helpers that catch every exception
 * and return the caller's default, so storage errors never reach callers. On top of plain
 * key/value access it keeps the config JSON, the readings JSON, per-day counters keyed by local
 * date and type, and last-alert timestamps used for cooldown checks. Writes use apply(), which
 * updates the in-memory values at once and saves to disk asynchronously.
 */
package com.zalnelin.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 离线守护的持久化（SharedPreferences "offline"）：
 *   config（离线守护配置 JSON）/ readings（各读数当前值 JSON）/
 *   cnt:&lt;日期&gt;:&lt;type&gt; 每日计数 /
 *   alert:&lt;type&gt; 各类提醒最近触发时间。
 */
public class OfflineStore {

    private static final String PREF_NAME = "offline";
    private static final String KEY_CONFIG = "config";

    private OfflineStore() {}

    private static SharedPreferences prefs(Context ctx) {
        // Uses the application context, so any Context, such as an Activity, reaches the same
        // preferences file.
        return ctx.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    // ---- 配置 ----

    public static String getConfigJson(Context ctx) {
        try { return prefs(ctx).getString(KEY_CONFIG, null); } catch (Exception e) { return null; }
    }

    public static void setConfigJson(Context ctx, String json) {
        // Null is stored as "", which configResult treats the same as no config.
        try { prefs(ctx).edit().putString(KEY_CONFIG, json == null ? "" : json).apply(); } catch (Exception ignored) {}
    }

    // ---- 键值 ----

    public static String getString(Context ctx, String key, String dflt) {
        try { return prefs(ctx).getString(key, dflt); } catch (Exception e) { return dflt; }
    }

    public static void putString(Context ctx, String key, String value) {
        try { prefs(ctx).edit().putString(key, value == null ? "" : value).apply(); } catch (Exception ignored) {}
    }

    public static long getLong(Context ctx, String key, long dflt) {
        try { return prefs(ctx).getLong(key, dflt); } catch (Exception e) { return dflt; }
    }

    public static void putLong(Context ctx, String key, long value) {
        try { prefs(ctx).edit().putLong(key, value).apply(); } catch (Exception ignored) {}
    }

    /** 各读数当前值 JSON，缺省 "{}"。 */
    public static String getReadingsJson(Context ctx) { return getString(ctx, "readings", "{}"); }

    /** 写各读数当前值 JSON（null 存为 "{}"）。 */
    public static void putReadingsJson(Context ctx, String json) { putString(ctx, "readings", json == null ? "{}" : json); }

    // ---- 每日计数（按本地日期 yyyy-MM-dd 分键） ----

    public static String today(Context ctx) {
        // Locale.US keeps the digits ASCII so keys match across device locales; the date follows
        // the device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }
    /** 每日计数键：cnt:&lt;日期&gt;:&lt;type&gt;。 */
    private static String cntKey(String d, String type) { return "cnt:" + d + ":" + (type == null ? "" : type); }
    /**
     * Counts are stored as long and narrowed to int here.
     */
    public static int getDailyCount(Context ctx, String type) { return (int) getLong(ctx, cntKey(today(ctx), type), 0L); }
    /** 今日计数 +1，返回新值。 */
    public static int bumpDailyCount(Context ctx, String type) {
        // For example, a stored count of 2 is written as 3 and 3 is returned; apply makes the new
        // value visible to the next read at once.
        int n = getDailyCount(ctx, type) + 1;
        putLong(ctx, cntKey(today(ctx), type), n);
        return n;
    }
    /** 今日某类计数归零。 */
    public static void resetDailyCount(Context ctx, String type) { putLong(ctx, cntKey(today(ctx), type), 0L); }

    /** 近 n 天各日计数（按日期升序，无记录为 0）；n 不大于 0 时按 7 天。 */
    public static JSONArray recentDailyCounts(Context ctx, String type, int n) {
        JSONArray arr = new JSONArray();
        try {
            if (n <= 0) n = 7;
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Calendar cal = Calendar.getInstance();
            List<String> dates = new ArrayList<>();
            // Counting i down from n-1 puts the oldest day first; for n=3 on day D the dates are
            // D-2, D-1 and D.
            for (int i = n - 1; i >= 0; i--) {
                // Clones the base calendar so each offset starts from the same moment instead of
                // adding up.
                Calendar c = (Calendar) cal.clone();
                c.add(Calendar.DAY_OF_YEAR, -i);
                dates.add(fmt.format(c.getTime()));
            }
            for (String d : dates) {
                JSONObject o = new JSONObject();
                o.put("date", d);
                // Days with no stored key report 0.
                o.put("value", getLong(ctx, cntKey(d, type), 0L));
                arr.put(o);
            }
        } catch (Exception ignored) {}
        return arr;
    }

    // ---- 提醒冷却时钟 ----

    public static long getLastAlertAt(Context ctx, String type) { return getLong(ctx, "alert:" + type, 0L); }
    public static void setLastAlertAt(Context ctx, String type, long whenMs) { putLong(ctx, "alert:" + type, whenMs); }

    /** 某类提醒冷却是否到期（距上次已 ≥ gapMs，或从未提醒过）。 */
    public static boolean alertDue(Context ctx, String type, long gapMs) {
        long last = getLastAlertAt(ctx, type);
        // A stored value of 0 or less means never alerted; for example, with gapMs of 30 minutes
        // and the last alert 10 minutes ago, this returns false.
        return last <= 0 || (System.currentTimeMillis() - last) >= gapMs;
    }
}
