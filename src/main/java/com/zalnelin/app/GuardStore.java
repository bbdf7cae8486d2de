/*
 * Persists guard-mode state in a private SharedPreferences file named "guard". It holds a config
 * JSON string, a contact list and an event log stored as JSON array strings, plus scalar keys for
 * a pending check-in, a pending fall or inactivity confirmation, and the last battery-alert date.
 * Every accessor catches exceptions and returns an empty value (null, "", 0 or an empty list or
 * array), so a caller cannot tell a missing key from a failed read. Writes use apply(), which
 * updates the in-memory values at once and writes to disk in the background. A pending check-in is
 * marked by a positive time, and a pending confirmation by a non-empty event id.
 */
package com.zalnelin.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 守护模式本地状态，存于 SharedPreferences（列表以 JSON 字符串保存）。
 * 所有读写 try/catch，失败时静默。
 */
public class GuardStore {

    private static final String PREF_NAME = "guard";
    /**
     * appendEvent keeps only the newest this many entries.
     */
    private static final int MAX_EVENTS = 200;

    private static final String KEY_CONFIG = "config";
    private static final String KEY_CONTACTS = "contacts";
    private static final String KEY_EVENTS = "events";
    private static final String KEY_CHECKIN_PENDING_AT = "checkinPendingAt";
    private static final String KEY_CHECKIN_PENDING_SLOT = "checkinPendingSlot";
    private static final String KEY_CONFIRM_EVENT_ID = "confirmEventId";
    private static final String KEY_CONFIRM_KIND = "confirmKind";
    private static final String KEY_CONFIRM_DEADLINE = "confirmDeadline";
    private static final String KEY_LAST_BATTERY_ALERT = "lastBatteryAlertDate";

    private GuardStore() {}

    private static SharedPreferences prefs(Context context) {
        // Going through the application context makes every caller reach the same file, whatever
        // context it passes in.
        return context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    // ===== Config JSON（整份本地缓存）=====

    public static String getConfigJson(Context context) {
        try {
            // Returns null only when the key was never written; after setConfigJson(null), it
            // returns "".
            return prefs(context).getString(KEY_CONFIG, null);
        } catch (Exception e) {
            return null;
        }
    }

    public static void setConfigJson(Context context, String json) {
        try {
            prefs(context).edit().putString(KEY_CONFIG, json == null ? "" : json).apply();
        } catch (Exception ignored) {}
    }

    // ===== Contacts =====

    public static List<GuardContact> getContacts(Context context) {
        List<GuardContact> out = new ArrayList<>();
        try {
            String json = prefs(context).getString(KEY_CONTACTS, null);
            // Returns an empty list both when nothing is stored and when the stored string fails
            // to parse.
            if (json == null || json.isEmpty()) return out;
            out = contactsFrom(new JSONArray(json));
        } catch (Exception ignored) {}
        return out;
    }

    /** 联系人数组转列表，不是对象的条目跳过；GuardPlugin.setContacts 也用它。 */
    static List<GuardContact> contactsFrom(JSONArray arr) {
        // Entries missing name or phone get "" for that field, so the returned contacts never hold
        // null strings.
        List<GuardContact> out = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject item = arr.optJSONObject(i);
            if (item == null) continue;
            GuardContact c = new GuardContact();
            c.name = item.optString("name", "");
            c.phone = item.optString("phone", "");
            out.add(c);
        }
        return out;
    }

    public static void setContacts(Context context, List<GuardContact> contacts) {
        try {
            // A null list stores "[]", null entries are skipped and null fields are saved as "",
            // so a later getContacts returns non-null fields.
            JSONArray arr = new JSONArray();
            if (contacts != null) {
                for (GuardContact c : contacts) {
                    if (c == null) continue;
                    JSONObject item = new JSONObject();
                    item.put("name", c.name == null ? "" : c.name);
                    item.put("phone", c.phone == null ? "" : c.phone);
                    arr.put(item);
                }
            }
            prefs(context).edit().putString(KEY_CONTACTS, arr.toString()).apply();
        } catch (Exception ignored) {}
    }

    // ===== Events（环形队列，最近 MAX_EVENTS 条）=====

    public static String appendEvent(Context context, String type, String detail) {
        // The id is created before the try block, so it is returned even when storing the event
        // throws.
        String uuid = UUID.randomUUID().toString();
        try {
            SharedPreferences sp = prefs(context);
            String raw = sp.getString(KEY_EVENTS, null);
            JSONArray arr = (raw == null || raw.isEmpty()) ? new JSONArray() : new JSONArray(raw);
            JSONObject item = new JSONObject();
            item.put("id", uuid);
            item.put("type", type == null ? "" : type);
            item.put("at", nowIso());
            item.put("detail", detail == null ? "" : detail);
            arr.put(item);
            // 环形清洗：超 MAX_EVENTS 删前面
            while (arr.length() > MAX_EVENTS) {
                arr.remove(0);
            }
            sp.edit().putString(KEY_EVENTS, arr.toString()).apply();
        } catch (Exception ignored) {}
        return uuid;
    }

    public static JSONArray getEvents(Context context, int limit) {
        JSONArray arr = new JSONArray();
        try {
            String raw = prefs(context).getString(KEY_EVENTS, null);
            if (raw == null || raw.isEmpty()) return arr;
            JSONArray all = new JSONArray(raw);
            int total = all.length();
            // limit <= 0 时返回全部
            int start = limit <= 0 ? 0 : Math.max(0, total - limit);
            for (int i = start; i < total; i++) {
                arr.put(all.get(i));
            }
        } catch (Exception ignored) {}
        return arr;
    }

    public static void clearEvents(Context context) {
        try {
            prefs(context).edit().remove(KEY_EVENTS).apply();
        } catch (Exception ignored) {}
    }

    // ===== 签到 pending =====

    public static void setCheckInPending(Context context, long atMs, String slot) {
        try {
            // Time and slot are written in a single apply so they change together.
            // isCheckInPending looks only at the time, so a time of 0 means not pending even when
            // a slot is stored.
            prefs(context).edit()
                    .putLong(KEY_CHECKIN_PENDING_AT, atMs)
                    .putString(KEY_CHECKIN_PENDING_SLOT, slot == null ? "" : slot)
                    .apply();
        } catch (Exception ignored) {}
    }

    public static long getCheckInPendingAt(Context context) {
        try {
            return prefs(context).getLong(KEY_CHECKIN_PENDING_AT, 0L);
        } catch (Exception e) {
            return 0L;
        }
    }

    public static String getCheckInPendingSlot(Context context) {
        try {
            return prefs(context).getString(KEY_CHECKIN_PENDING_SLOT, "");
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isCheckInPending(Context context) {
        return getCheckInPendingAt(context) > 0L;
    }

    public static void clearCheckInPending(Context context) {
        try {
            prefs(context).edit()
                    .remove(KEY_CHECKIN_PENDING_AT)
                    .remove(KEY_CHECKIN_PENDING_SLOT)
                    .apply();
        } catch (Exception ignored) {}
    }

    // ===== 跌倒/无活动 待本地确认 =====

    public static void setConfirmPending(Context context, String eventId, String kind, long deadlineMs) {
        try {
            prefs(context).edit()
                    .putString(KEY_CONFIRM_EVENT_ID, eventId == null ? "" : eventId)
                    .putString(KEY_CONFIRM_KIND, kind == null ? "" : kind)
                    .putLong(KEY_CONFIRM_DEADLINE, deadlineMs)
                    .apply();
        } catch (Exception ignored) {}
    }

    public static String getConfirmPendingEventId(Context context) {
        try {
            return prefs(context).getString(KEY_CONFIRM_EVENT_ID, "");
        } catch (Exception e) {
            return "";
        }
    }

    public static String getConfirmPendingKind(Context context) {
        try {
            return prefs(context).getString(KEY_CONFIRM_KIND, "");
        } catch (Exception e) {
            return "";
        }
    }

    public static long getConfirmPendingDeadline(Context context) {
        try {
            return prefs(context).getLong(KEY_CONFIRM_DEADLINE, 0L);
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * Only the event id decides; kind and deadline are not read. A null id is stored as "" and so
     * reads as not pending.
     */
    public static boolean isConfirmPending(Context context) {
        String id = getConfirmPendingEventId(context);
        return id != null && !id.isEmpty();
    }

    public static void clearConfirmPending(Context context) {
        try {
            prefs(context).edit()
                    .remove(KEY_CONFIRM_EVENT_ID)
                    .remove(KEY_CONFIRM_KIND)
                    .remove(KEY_CONFIRM_DEADLINE)
                    .apply();
        } catch (Exception ignored) {}
    }

    // ===== 每日电量告警去重 =====

    public static String getLastBatteryAlertDate(Context context) {
        try {
            return prefs(context).getString(KEY_LAST_BATTERY_ALERT, "");
        } catch (Exception e) {
            return "";
        }
    }

    public static void setLastBatteryAlertDate(Context context, String ymd) {
        try {
            // A null date is stored as "", the same value the getter returns when nothing has been
            // saved.
            prefs(context).edit().putString(KEY_LAST_BATTERY_ALERT, ymd == null ? "" : ymd).apply();
        } catch (Exception ignored) {}
    }

    // ===== helpers =====

    private static String nowIso() {
        try {
            // XXX writes the zone offset, such as +08:00 or Z, and Locale.US keeps the digits
            // ASCII. A new formatter is made per call because SimpleDateFormat instances are not
            // thread-safe. If this pattern throws, the fallback gives local time without
            // milliseconds or an offset.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US);
            return fmt.format(new Date());
        } catch (Exception e) {
            SimpleDateFormat fmt2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            return fmt2.format(new Date());
        }
    }
}
