/*
 * Takes a file shared or opened into the app, reads it fully into memory and hands it to
 * JavaScript as a name plus base64. handleSendIntent is static so the activity can call it whether
 * or not the plugin has loaded. It stores the result as a JSON string in one private
 * SharedPreferences slot and, when a loaded instance exists, also fires packageReceived.
 * JavaScript later calls pendingPackage to read and clear that slot. The boolean it returns is
 * false only for VIEW intents that are rejected or unreadable.
 */
package com.zalnelin.app;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * 接收"系统分享"进 APP 的 .hulu 包裹/密钥(Capacitor 插件)。
 * 原理:
 *   - 读到的 content → base64 存到 SharedPreferences(key=pendingPackage);
 *     JS 调 PackageReceive.pendingPackage() 取出、清掉。
 *   - 插件已加载时,handleSendIntent 读到后还会 notifyListeners("packageReceived")。
 * 原生只在"确定"时记 pendingPackage(读到字节且文件名是 .hulu/.hulukey 或来自 SEND);
 * 任何失败都安静放弃,JS 侧 pendingPackage 永远 safe。
 */
@CapacitorPlugin(name = "PackageReceive")
public class PackageReceivePlugin extends Plugin {

    private static final String PREFS = "packageReceive";
    private static final String SLOT_PENDING = "pendingPackage";
    // 包裹体积上限 200MB,防止超大文件撑爆内存。超过就直接放弃。
    private static final long MAX_BYTES = 200L * 1024L * 1024L;

    /**
     * Set by load, so notifications go to the most recently loaded instance; while null, the
     * stored slot is the only delivery path.
     */
    static PackageReceivePlugin current = null;

    @Override public void load() { current = this; }

    @PluginMethod
    public void pendingPackage(PluginCall call) {
        String json = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(SLOT_PENDING, null);
        // The slot is removed before parsing, so each stored package is handed out at most once,
        // even one whose JSON fails to parse.
        getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().remove(SLOT_PENDING).apply(); // 用过就清,避免重放
        JSObject ret = new JSObject();
        // With nothing pending the call resolves with an empty object rather than rejecting.
        if (json == null) { call.resolve(ret); return; }
        try {
            JSONObject o = new JSONObject(json);
            // Missing keys come back as empty strings; a parse failure resolves whatever was put
            // before the exception.
            ret.put("name", o.optString("name", ""));
            ret.put("base64", o.optString("base64", ""));
        } catch (Exception ignored) {}
        call.resolve(ret);
    }

    /** 原生解析一个包裹入口意图:若是 .hulu/.hulukey 包裹就把字节 base64 进 pendingPackage + 通知 JS。 */
    public static boolean handleSendIntent(Context ctx, Intent intent) {
        if (intent == null) return true;
        String action = intent.getAction();
        Uri data = null;
        boolean isView = false;
        if (Intent.ACTION_SEND.equals(action)) {
            data = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        } else if (Intent.ACTION_VIEW.equals(action)) {
            data = intent.getData(); isView = true;
        } else {
            return true; // 非我们关心的入口(例如普通启动),放行
        }
        if (data == null) return true;
        try {
            String displayName = queryDisplayName(ctx, data);
            // VIEW 意图不一定是 .hulu;先看扩展名,非 .hulu 就返回 false。
            if (isView) {
                // The extension check is case-sensitive, so "A.HULU" is rejected; SEND intents
                // skip this check and are accepted under any name.
                boolean looksHulu = displayName != null
                        && (displayName.endsWith(".hulu") || displayName.endsWith(".hulukey"));
                if (!looksHulu) return false;
            }
            byte[] bytes = readFully(ctx, data, MAX_BYTES);
            if (bytes == null) return !isView; // 读不到字节:SEND 型返回 true,VIEW 型返回 false
            String b64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
            JSONObject o = new JSONObject();
            // Fallback name used when neither the provider nor the URI path gives one.
            o.put("name", displayName != null ? displayName : "package.hulu");
            o.put("base64", b64);
            // One slot only, so a package that JavaScript has not yet taken is overwritten by the
            // next.
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(SLOT_PENDING, o.toString()).apply();
            PackageReceivePlugin cur = current;
            if (cur != null) {
                JSObject note = new JSObject();
                note.put("name", o.getString("name"));
                note.put("base64", o.getString("base64"));
                cur.notifyListeners("packageReceived", note);
            }
        } catch (Exception | OutOfMemoryError e) {
            // A package that can't be opened, or is too big to hold in memory, is given up quietly:
            // VIEW returns false as for unreadable bytes, SEND true.
            return !isView;
        }
        return true;
    }

    private static String queryDisplayName(Context ctx, Uri uri) {
        Cursor c = null;
        try {
            // Asks the provider for DISPLAY_NAME; an empty cursor, a missing column or an
            // exception falls through to the URI's last path segment, while a null value found in
            // the column is returned as it is.
            c = ctx.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (c != null && c.moveToFirst()) {
                int idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (idx >= 0) return c.getString(idx);
            }
        } catch (Exception ignore) {} finally {
            if (c != null) c.close();
        }
        String last = uri.getLastPathSegment();
        return (last != null && !last.isEmpty()) ? last : null;
    }

    private static byte[] readFully(Context ctx, Uri uri, long maxBytes) throws Exception {
        InputStream in = ctx.getContentResolver().openInputStream(uri);
        // A null stream is reported as null, which the caller treats like unreadable bytes.
        if (in == null) return null;
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buf = new byte[65536];
            int n;
            long total = 0;
            // The loop ends when read returns 0 or -1.
            while ((n = in.read(buf)) > 0) {
                total += n;
                // Checked before writing, so a file of exactly maxBytes is accepted and one byte
                // more returns null.
                if (total > maxBytes) return null; // 超过上限直接放弃,不给大文件撑内存
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            // The input is closed on every exit, including the early null return.
            in.close();
        }
    }
}
