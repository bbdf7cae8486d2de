/*
 * Exposes NFC check-in to the web layer as a Capacitor plugin, with startSession enabling Android
 * reader mode and routing every discovered tag to onTag, and stopSession disabling it. onTag turns
 * the tag ID into an uppercase hex UID, looks it up in the whitelist that setTags stored under the
 * OfflineStore key "nfcTags", and resolves a display name and kind. Each scan is then written to
 * GuardStore, appended to the capped "nfcLog" array, and sent to listeners as "offlineEvent" and
 * "nfcEvent". getTags and getLog read the two stored arrays back, so all state lives in
 * OfflineStore rather than in fields.
 */
package com.zalnelin.app;

import android.content.Context;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 生活 · NFC 打卡。
 *
 * 用 reader mode 接管 NfcA / NfcB / NfcF / NfcV 标签发现，拿到 UID 即可；
 * payload 里有 NDEF 文字就顺手读，没有就只按 UID 处理。
 *
 *  - startSession / stopSession：由 JS 显式开关 reader mode
 *  - getStatus：单独查 NFC 存在 + 开启状态
 *  - setTags(JSONArray)：把白名单写进本地，onTag 时按 id 匹配标签名
 *  - getLog：摘要 log，供管理页显示
 */
@CapacitorPlugin(name = "NfcTag")
public class NfcTagPlugin extends Plugin {

    /**
     * Upper bound on entries kept in "nfcLog"; appendLog drops the oldest entries once this is
     * exceeded.
     */
    private static final int MAX_LOG = 50;

    /* 判 NFC 是否存在且已启用，不弹 UI */
    public static boolean isAvailable(Context ctx) {
        // Any exception while looking up the adapter is reported as unavailable rather than
        // propagated.
        try {
            NfcAdapter a = NfcAdapter.getDefaultAdapter(ctx);
            return a != null && a.isEnabled();
        } catch (Exception e) { return false; }
    }

    /** 打开 NFC reader mode。想拿事件就调它。 */
    @PluginMethod
    public void startSession(PluginCall call) {
        // Stays false when there is no activity or no adapter, so JS learns reader mode was not
        // enabled; the call is resolved either way and never rejected.
        boolean ok = false;
        try {
            final AppCompatActivity act = getActivity();
            final NfcAdapter nfc = NfcAdapter.getDefaultAdapter(getContext());
            if (act != null && nfc != null) {
                Bundle extras = new Bundle();
                extras.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 250);
                // Covers the four tag technologies and suppresses the platform sound; without
                // FLAG_READER_SKIP_NDEF_CHECK the platform runs its NDEF check, which is what lets
                // readNdefText find a cached message.
                int flags = NfcAdapter.FLAG_READER_NFC_A
                        | NfcAdapter.FLAG_READER_NFC_B
                        | NfcAdapter.FLAG_READER_NFC_F
                        | NfcAdapter.FLAG_READER_NFC_V
                        | NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS;
                nfc.enableReaderMode(act, this::onTag, flags, extras);
                ok = true;
            }
        } catch (Exception e) { ok = false; }
        JSObject o = new JSObject(); o.put("ok", ok); call.resolve(o);
    }

    @PluginMethod
    public void stopSession(PluginCall call) {
        try {
            final AppCompatActivity act = getActivity();
            final NfcAdapter nfc = NfcAdapter.getDefaultAdapter(getContext());
            if (act != null && nfc != null) {
                nfc.disableReaderMode(act);
            }
        } catch (Exception ignore) {}
        // Resolves ok=true even when there was no activity or adapter, or disabling threw.
        JSObject o = new JSObject(); o.put("ok", true); call.resolve(o);
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        JSObject o = new JSObject();
        try {
            NfcAdapter a = NfcAdapter.getDefaultAdapter(getContext());
            // "supported" only means an adapter exists; "enabled" additionally requires it to be
            // switched on.
            o.put("supported", a != null);
            o.put("enabled", a != null && a.isEnabled());
        } catch (Exception e) { o.put("supported", false); o.put("enabled", false); }
        call.resolve(o);
    }

    @PluginMethod
    public void getLog(PluginCall call) {
        JSObject r = new JSObject();
        try {
            // Returns the stored log as-is; missing or unparsable content yields an empty array.
            String raw = OfflineStore.getString(getContext(), "nfcLog", "[]");
            JSONArray arr = new JSONArray(raw);
            r.put("log", arr);
        } catch (Exception e) { r.put("log", new JSArray()); }
        call.resolve(r);
    }

    /** 把 NFC 白名单传进来，onTag 时用它把 UID 解析成可读名字 */
    @PluginMethod
    public void setTags(PluginCall call) {
        try {
            JSArray tags = call.getArray("tags");
            // Replaces the whole whitelist rather than merging; a missing "tags" argument stores
            // an empty array. findTag expects objects with "id" and optional "name" and "kind".
            OfflineStore.putString(getContext(), "nfcTags", tags == null ? "[]" : tags.toString());
        } catch (Exception ignore) {}
        JSObject r = new JSObject(); r.put("ok", true); call.resolve(r);
    }

    /** 通过 JS api 拿到名单（管理页显示用），格式和 setTags 存入的一致 */
    @PluginMethod
    public void getTags(PluginCall call) {
        JSObject r = new JSObject();
        try {
            String raw = OfflineStore.getString(getContext(), "nfcTags", "[]");
            r.put("tags", new JSONArray(raw));
        } catch (Exception e) { r.put("tags", new JSArray()); }
        call.resolve(r);
    }

    /**
     * Runs once per discovered tag; any failure drops that scan silently, including its log entry
     * and both events.
     */
    private void onTag(Tag tag) {
        if (tag == null) return;
        try {
            Context ctx = getContext();
            // Example: ID bytes {0x04, 0xA1} become "04A1", which findTag compares
            // case-insensitively against each entry's "id".
            String uid = toHex(tag.getId());
            // 顺手尝试读一下 NDEF 文字；没有就留空
            String payload = readNdefText(tag);
            // labelFor and kindFor each call findTag, so the whitelist is read and parsed twice
            // per scan.
            String label = labelFor(ctx, uid);
            String kind = kindFor(ctx, uid);
            GuardStore.appendEvent(ctx, "nfcCheckin", label + "(" + kind + ")");
            JSObject ev = new JSObject();
            ev.put("id", uid);
            ev.put("label", label);
            ev.put("kind", kind);
            ev.put("text", payload == null ? "" : payload);
            ev.put("at", String.valueOf(System.currentTimeMillis()));
            appendLog(ctx, ev);
            JSObject gev = new JSObject();
            gev.put("type", "offlineEvent"); gev.put("kind", "nfcCheckin");
            gev.put("title", "打卡：" + label); gev.put("text", "已记录一次" + kind);
            // "offlineEvent" is sent before "nfcEvent", with the generic title and text rather
            // than the raw UID.
            notifyListeners("offlineEvent", gev);
            notifyListeners("nfcEvent", ev);
        } catch (Exception ignore) {}
    }

    /**
     * Read-modify-write of the stored array; with MAX_LOG at 50 the 51st append removes index 0,
     * keeping the newest 50. The event is copied through its JSON text so a plain JSONObject is
     * stored.
     */
    private static void appendLog(Context ctx, JSObject ev) {
        try {
            String raw = OfflineStore.getString(ctx, "nfcLog", "[]");
            JSONArray arr = new JSONArray(raw);
            arr.put(new JSONObject(ev.toString()));
            while (arr.length() > MAX_LOG) arr.remove(0);
            OfflineStore.putString(ctx, "nfcLog", arr.toString());
        } catch (Exception ignore) {}
    }

    /**
     * Falls back to the default label when the UID is not whitelisted or its entry has an empty or
     * missing "name".
     */
    private static String labelFor(Context ctx, String uid) {
        try {
            JSONObject hit = findTag(ctx, uid);
            if (hit != null) {
                String n = hit.optString("name", "");
                if (!n.isEmpty()) return n;
            }
        } catch (Exception ignore) {}
        return "未命名标签";
    }

    /**
     * Maps the three known kind codes to display words, returns any other non-empty code
     * unchanged, and otherwise uses the generic check-in word.
     */
    private static String kindFor(Context ctx, String uid) {
        try {
            JSONObject hit = findTag(ctx, uid);
            if (hit != null) {
                String k = hit.optString("kind", "");
                if ("meal".equals(k)) return "进食";
                if ("home".equals(k)) return "回家";
                if ("out".equals(k)) return "出门";
                if (!k.isEmpty()) return k;
            }
        } catch (Exception ignore) {}
        return "打卡";
    }

    /**
     * Linear scan returning the first matching object, so with duplicate ids the earlier entry
     * wins; non-object elements are skipped.
     */
    private static JSONObject findTag(Context ctx, String uid) {
        try {
            String raw = OfflineStore.getString(ctx, "nfcTags", "[]");
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                if (uid.equalsIgnoreCase(o.optString("id", ""))) return o;
            }
        } catch (Exception ignore) {}
        return null;
    }

    /**
     * Uses only the message cached at discovery, so no tag I/O happens here; records are tried in
     * order and the first one yielding text is returned.
     */
    private static String readNdefText(Tag tag) {
        try {
            NdefMessage msg = null;
            if (Ndef.get(tag) != null) msg = Ndef.get(tag).getCachedNdefMessage();
            if (msg != null) {
                for (NdefRecord r : msg.getRecords()) {
                    if (r != null && r.getPayload() != null) {
                        try {
                            byte[] p = r.getPayload();
                            // 首字节低 6 位是语言代码长度，文字紧跟其后
                            int lang = p[0] & 63;
                            // Requires at least one byte after the status byte and language code.
                            // Example: payload {0x02,'e','n','H','i'} gives lang=2, so text starts
                            // at index 3 with length 5-2-1=2, returning "Hi".
                            if (p.length > lang + 1) {
                                return new String(p, lang + 1, p.length - lang - 1, "UTF-8");
                            }
                        } catch (Exception ignore) {}
                    }
                }
            }
        } catch (Exception ignore) {}
        return null;
    }

    /**
     * A null ID gives an empty string; Locale.US keeps the hex digits ASCII, and each byte becomes
     * exactly two uppercase digits because negative bytes format as their unsigned value.
     */
    private static String toHex(byte[] bytes) {
        if (bytes == null) return "";
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format(Locale.US, "%02X", b));
        return sb.toString();
    }
}
