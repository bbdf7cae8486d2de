/*
 * Exposes a Capacitor plugin named "Offline" that lets the web layer read and save the
 * offline-guard config, start and stop monitoring, fetch readings, events and daily counts, run
 * one-off heart-rate and heading measurements, control the eye-care camera check, list family BLE
 * peers and request runtime permissions. Most bridge methods wrap their native work in try/catch
 * and resolve with a small JSON result instead of rejecting; requestAppPermissions is the only one
 * that can reject. Native code elsewhere pushes events through the static notifyOfflineEvent,
 * which targets the most recently constructed instance. A permission request stores its keys in
 * pendingWhich, and the callback reports only those keys.
 */
package com.zalnelin.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 离线守护 JS 桥：配置读写、启停、读数、事件、日统计、权限申请等；
 * 原生侧检测到的事件经 offlineEvent 推给 JS。
 */
@CapacitorPlugin(
    name = "Offline",
    permissions = {
        @Permission(alias = "audio", strings = { Manifest.permission.RECORD_AUDIO }),
        @Permission(alias = "notification", strings = { Manifest.permission.POST_NOTIFICATIONS }),
        @Permission(alias = "camera", strings = { Manifest.permission.CAMERA }),
        @Permission(alias = "bleAdvertise", strings = { Manifest.permission.BLUETOOTH_ADVERTISE }),
        @Permission(alias = "bleScan", strings = { Manifest.permission.BLUETOOTH_SCAN }),
        @Permission(alias = "bleConnect", strings = { Manifest.permission.BLUETOOTH_CONNECT }),
    }
)
public class OfflinePlugin extends Plugin {

    // Default offline-guard config, returned by configResult when nothing is stored or the stored
    // JSON fails to parse. Its top-level "enabled" is false, so guarding starts switched off until
    // JS saves a config.
    static final String DEFAULT_CONFIG_JSON =
        "{\"enabled\":false,\"gesture\":{\"enabled\":true,\"preset\":\"shake3\",\"amplitude\":4,\"cooldownSeconds\":30,\"sos\":true},"
        + "\"crash\":{\"enabled\":false,\"impactG\":2.5,\"gyro\":6,\"sos\":true},"
        + "\"pet\":{\"enabled\":false,\"sos\":false},\"breath\":{\"enabled\":false,\"apneaSeconds\":20,\"sos\":false},"
        + "\"nightLight\":{\"enabled\":true,\"from\":\"22:00\",\"to\":\"07:00\",\"brightLux\":40,\"alertPerNight\":4,\"sos\":false},"
        + "\"daylight\":{\"enabled\":true,\"start\":\"09:00\",\"end\":\"16:00\",\"lux\":30,\"hours\":3,\"sos\":false},"
        + "\"storm\":{\"enabled\":true,\"dropHpa\":6,\"windowHours\":3,\"cooldownHours\":6,\"sos\":false},"
        + "\"sound\":{\"enabled\":false,\"cough\":true,\"coughPerHour\":30,\"coughSos\":false,"
        + "\"snore\":true,\"snoreSos\":false,\"quiet\":true,\"quietHours\":6,\"quietSos\":false,"
        + "\"kitchen\":false,\"kitchenMinutes\":90,\"kitchenSos\":false},"
        + "\"pdr\":{\"enabled\":false,\"nightTrips\":3,\"sos\":false},"
        + "\"proximity\":{\"enabled\":false,\"address\":\"\",\"name\":\"\",\"farRssi\":-85,\"awaySeconds\":60,\"sos\":false},"
        + "\"batteryHeat\":{\"enabled\":true,\"celsius\":45,\"sos\":false},"
        + "\"findPhone\":{\"enabled\":true,\"keyword\":\"找手机\"},"
        + "\"eyeCare\":{\"nearCm\":35,\"tipRatio\":0.45},"
        + "\"familySync\":{\"enabled\":false,\"code\":\"\",\"checkEnd\":\"08:30\",\"cooldownHours\":12,\"sos\":false},"
        + "\"placeMemory\":{\"enabled\":false,\"radiusMeters\":150,\"strangerMinutes\":30,\"sos\":false}}";

    /** 当前插件实例，供其他原生代码经静态入口 notifyOfflineEvent 推送事件。 */
    private static volatile OfflinePlugin instance;

    /** requestAppPermissions 的 which 键 → 权限字符串映射（两数组顺序一一对应）。 */
    private static final String[] WHICH_KEYS = {
        "audio", "notification", "camera", "bleAdvertise", "bleScan", "bleConnect"
    };
    // Permission strings indexed in step with WHICH_KEYS. The same keys are also the aliases
    // declared in the @CapacitorPlugin annotation, which requestPermissionForAliases looks up, so
    // all three must stay in step.
    private static final String[] WHICH_PERMS = {
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.POST_NOTIFICATIONS,
        Manifest.permission.CAMERA,
        Manifest.permission.BLUETOOTH_ADVERTISE,
        Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT,
    };
    /** 本次申请的 which 列表（permissionsCallback 据此构造结果）。 */
    private final List<String> pendingWhich = new ArrayList<>();

    // Each construction overwrites the static instance, so notifyOfflineEvent always targets the
    // latest plugin object Capacitor created.
    public OfflinePlugin() { instance = this; }

    /**
     * 从任意线程把离线事件推给 JS：切到主线程后 notifyListeners("offlineEvent")。
     * 插件未创建或数据为空时忽略。
     */
    public static void notifyOfflineEvent(final JSObject data) {
        // Reads the volatile field once, so the null check and the posted lambda use the same
        // reference even if another instance replaces it meanwhile.
        final OfflinePlugin p = instance;
        if (p == null || data == null) return;
        // Posts to the main looper, so callers on sensor or background threads can use this
        // safely; exceptions inside the post are swallowed so a listener failure cannot crash the
        // main thread.
        final Handler h = new Handler(Looper.getMainLooper());
        h.post(() -> {
            try { p.notifyListeners("offlineEvent", data); } catch (Exception ignored) {}
        });
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        // Any exception stops filling fields, but the call still resolves with what was already
        // set; for example, if availableSensors throws, the permission flags are present and
        // "sensors" is absent.
        JSObject out = new JSObject();
        try {
            Context ctx = getContext();
            out.put("native", true);
            out.put("running", OfflineHub.isRunning());
            // 权限状态，供 UI 引导授权：
            out.put("audio", hasPermission(ctx, Manifest.permission.RECORD_AUDIO));
            out.put("camera", hasPermission(ctx, Manifest.permission.CAMERA));
            out.put("notification", hasPermission(ctx, Manifest.permission.POST_NOTIFICATIONS));
            out.put("nfc", NfcTagPlugin.isAvailable(ctx));
            out.put("eyeCare", EyeCareReader.isSupported(ctx));
            out.put("ble", BleStatusHub.isSupported(ctx));
            JSArray sensors = new JSArray();
            for (String s : OfflineHub.availableSensors(ctx)) sensors.put(s);
            out.put("sensors", sensors);
        } catch (Exception ignored) {}
        call.resolve(out);
    }

    @PluginMethod
    public void getConfig(PluginCall call) {
        // Reads the stored config, falling back to DEFAULT_CONFIG_JSON; this method never rejects.
        call.resolve(configResult(OfflineStore.getConfigJson(getContext()), DEFAULT_CONFIG_JSON));
    }

    /** {"config": 已存配置}；没有或解析失败时是默认配置。GuardPlugin 也用它。 */
    static JSObject configResult(String json, String defaults) {
        JSObject out = new JSObject();
        try {
            // Treats an empty string like a missing config, which covers
            // OfflineStore.setConfigJson storing "" for null.
            if (json == null || json.isEmpty()) json = defaults;
            out.put("config", new JSONObject(json));
        } catch (Exception e) {
            // 配置解析失败时返回默认配置。
            try { out.put("config", new JSONObject(defaults)); } catch (Exception ignored) {}
        }
        return out;
    }

    @PluginMethod
    public void saveConfig(PluginCall call) {
        boolean ok = false;
        try {
            // A missing "config" leaves ok false and stores nothing.
            JSObject cfg = call.getObject("config");
            if (cfg != null) {
                OfflineStore.setConfigJson(getContext(), cfg.toString());
                // Refresh runs after the write so the hub reads the new config; if refresh throws,
                // the config is already saved but ok is still reported as false.
                OfflineHub.getInstance(getContext()).refresh();
                ok = true;
            }
        } catch (Exception ignored) {}
        JSObject out = new JSObject();
        out.put("ok", ok);
        call.resolve(out);
    }

    @PluginMethod
    public void startOffline(PluginCall call) {
        boolean ok = false;
        try {
            // The foreground service is started before the hub; ok is false when either call throws.
            GuardService.start(getContext());
            OfflineHub.getInstance(getContext()).start();
            ok = true;
        } catch (Exception ignored) {}
        JSObject out = new JSObject();
        out.put("ok", ok);
        call.resolve(out);
    }

    @PluginMethod
    public void stopOffline(PluginCall call) {
        try {
            OfflineHub.getInstance(getContext()).stop();
            // 仅守护主开关关时才停前台服务；否则守护主开关仍靠它常驻。
            String cfg = GuardStore.getConfigJson(getContext());
            boolean main = false;
            if (cfg != null && !cfg.isEmpty()) {
                main = new JSONObject(cfg).optBoolean("enabled", false);
            }
            if (!main) GuardService.stop(getContext());
        } catch (Exception ignored) {}
        JSObject out = new JSObject();
        // Reports ok=true even when stopping failed.
        out.put("ok", true);
        call.resolve(out);
    }

    @PluginMethod
    public void getReadings(PluginCall call) {
        JSObject out = new JSObject();
        try {
            out.put("readings", OfflineHub.snapshot(getContext()));
        } catch (Exception e) {
            // On failure, resolves with an empty readings object so JS always gets the key.
            out.put("readings", new JSObject());
        }
        call.resolve(out);
    }

    @PluginMethod
    public void getEvents(PluginCall call) {
        JSArray out = new JSArray();
        try {
            Integer limit = call.getInt("limit");
            // A missing limit means 100; zero or negative values are passed through unchanged to
            // GuardStore.getEvents.
            int n = limit == null ? 100 : limit;
            JSONArray arr = GuardStore.getEvents(getContext(), n);
            // Copies items one by one; an exception mid-way leaves the events already copied in
            // the result.
            for (int i = 0; i < arr.length(); i++) out.put(arr.get(i));
        } catch (Exception ignored) {}
        JSObject ret = new JSObject();
        ret.put("events", out);
        call.resolve(ret);
    }

    @PluginMethod
    public void clearEvents(PluginCall call) {
        try { GuardStore.clearEvents(getContext()); } catch (Exception ignored) {}
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void getDaily(PluginCall call) {
        JSObject out = new JSObject();
        try {
            // The JS parameter is "name", used as the counter type; the default "" reads keys of
            // the form "cnt:<date>:".
            String type = call.getString("name", "");
            Integer days = call.getInt("days");
            // A missing days value means 7; recentDailyCounts also turns zero or negative values
            // into 7.
            int d = days == null ? 7 : days;
            out.put("series", OfflineStore.recentDailyCounts(getContext(), type, d));
        } catch (Exception e) {
            out.put("series", new JSArray());
        }
        call.resolve(out);
    }

    @PluginMethod
    public void resetPdr(PluginCall call) {
        try { OfflineHub.resetPdr(getContext()); } catch (Exception ignored) {}
        JSObject out = new JSObject();
        out.put("ok", true);
        call.resolve(out);
    }

    @PluginMethod
    public void findPhoneTest(PluginCall call) {
        try {
            // The call reports ok=true even if playback throws.
            FindPhoneReceiver.playFindPhone(getContext(), 10);
        } catch (Exception ignored) {}
        JSObject out = new JSObject();
        out.put("ok", true);
        call.resolve(out);
    }
    
    /**
     * 测心率（15 秒）。结果 bpm 经 offlineEvent 推 JS，同时作为本次调用的返回值；
     * 无法开始测量时直接返回 ok=false、bpm=-1。
     */
    @PluginMethod
    public void measureHeartRate(PluginCall call) {
        boolean ok = false;
        try {
            PpgHeartReader reader = PpgHeartReader.getInstance(getContext());
            // When measure returns true, the call stays pending until this callback resolves it;
            // ok is true only for bpm > 0, so a callback with 0 or -1 resolves with ok=false and
            // still sends the heartRate event.
            ok = reader.measure(getActivity(), 15, bpm -> {
                JSObject o = new JSObject();
                o.put("type", "offlineEvent");
                o.put("kind", "heartRate");
                o.put("bpm", bpm);
                notifyListeners("offlineEvent", o);
                JSObject result = new JSObject();
                result.put("ok", bpm > 0);
                result.put("bpm", bpm);
                call.resolve(result);
            });
        } catch (Exception ignored) {}
        // Runs only when the measurement did not start or threw; otherwise the callback above
        // resolves the call.
        if (!ok) {
            JSObject result = new JSObject();
            result.put("ok", false);
            result.put("bpm", -1);
            call.resolve(result);
        }
    }

    /**
     * 取当前航向并播报，返回 heading 与方位文字；失败时 ok=false、heading=-1。
     */
    @PluginMethod
    public void getHeading(PluginCall call) {
        try {
            // Exactly one of onHeading or onFailed resolves the call.
            OrientationGuide.speakHeading(getContext(), new OrientationGuide.HeadingCallback() {
                @Override public void onHeading(float heading, String label) {
                    JSObject result = new JSObject();
                    result.put("ok", true);
                    result.put("heading", heading);
                    result.put("label", label);
                    call.resolve(result);
                }
                @Override public void onFailed() {
                    JSObject result = new JSObject();
                    result.put("ok", false);
                    result.put("heading", -1.0);
                    result.put("label", "");
                    call.resolve(result);
                }
            });
        } catch (Exception e) {
            // Same shape as onFailed, so JS handles a thrown error and a failed reading alike.
            JSObject result = new JSObject();
            result.put("ok", false);
            result.put("heading", -1.0);
            result.put("label", "");
            call.resolve(result);
        }
    }

    /** 清空据点记忆。 */
    @PluginMethod
    public void resetPlaces(PluginCall call) {
        try { OfflineHub.resetPlaces(getContext()); } catch (Exception ignored) {}
        JSObject out = new JSObject();
        out.put("ok", true);
        call.resolve(out);
    }

    /**
     * 启动护眼距离检测。需已有相机权限，否则不启动并返回 ok=false；
     * 参数缺省时 nearCm=35、tipRatio=0.45、focalRatio=0.97。
     */
    @PluginMethod
    public void startEyeCare(PluginCall call) {
        boolean ok = false;
        try {
            Context ctx = getContext();
            // Read as nullable boxed values so an absent argument falls back to the defaults below
            // instead of zero.
            Integer nearCm = call.getInt("nearCm");
            Double tipRatio = call.getDouble("tipRatio");
            Double focalRatio = call.getDouble("focalRatio");
            // The camera permission is only checked here, never requested; JS should first call
            // requestAppPermissions with "camera".
            if (hasPermission(ctx, Manifest.permission.CAMERA)) {
                ok = EyeCareReader.getInstance(ctx).start(
                        nearCm == null ? 35 : nearCm,
                        tipRatio == null ? 0.45 : tipRatio,
                        focalRatio == null ? 0.97 : focalRatio);
            }
        } catch (Exception ignored) {}
        JSObject out = new JSObject();
        out.put("ok", ok);
        call.resolve(out);
    }

    @PluginMethod
    public void stopEyeCare(PluginCall call) {
        try { EyeCareReader.getInstance(getContext()).stop(); } catch (Exception ignored) {}
        JSObject out = new JSObject();
        out.put("ok", true);
        call.resolve(out);
    }

    /** 当前护眼距离采样。 */
    @PluginMethod
    public void getEyeCare(PluginCall call) {
        JSObject out = new JSObject();
        try {
            // If snapshot throws, the call resolves with an empty object and no "sample" key.
            out.put("sample", EyeCareReader.snapshot());
        } catch (Exception ignored) {}
        call.resolve(out);
    }

    /**
     * 家人 BLE 状态列表：peers、是否运行、本机是否支持，以及本机首次活跃分钟。
     */
    @PluginMethod
    public void getFamilyPeers(PluginCall call) {
        JSObject out = new JSObject();
        JSArray peers = new JSArray();
        try {
            Context ctx = getContext();
            BleStatusHub hub = BleStatusHub.getInstance(ctx);
            for (BleStatusHub.Peer peer : hub.snapshotPeers()) {
                peers.put(BleStatusHub.toJson(peer));
            }
            out.put("running", hub.isRunning());
            out.put("supported", BleStatusHub.isSupported(ctx));
            out.put("firstActiveMin", OfflineHub.localFirstActiveMinute(ctx));
        } catch (Exception ignored) {}
        // Put outside the try so "peers" is always present, holding any peers gathered before an
        // exception.
        out.put("peers", peers);
        call.resolve(out);
    }

    /** 清空家人 BLE 状态列表。 */
    @PluginMethod
    public void clearFamilyPeers(PluginCall call) {
        try { BleStatusHub.getInstance(getContext()).clearPeers(); } catch (Exception ignored) {}
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    /**
     * 申请离线守护所需 runtime 权限，返回各项是否已授予。
     *
     * which: 字符串数组，元素 ∈ {"audio", "notification", "camera", "bleAdvertise", "bleScan", "bleConnect"}；
     * 未知键忽略，为空时直接返回结果。
     */
    @PluginMethod
    public void requestAppPermissions(PluginCall call) {
        try {
            // Cleared first, so the granted map covers only the keys of this request.
            pendingWhich.clear();
            List<String> wanted = new ArrayList<>();
            JSArray arr = call.getArray("which");
            if (arr != null) {
                List<Object> list = arr.toList();
                for (Object o : list) {
                    if (o == null) continue;
                    // Non-string elements are turned into their string form; nulls are skipped
                    // above.
                    String w = String.valueOf(o);
                    // Unknown keys are dropped and duplicates kept once; for example
                    // ["camera","camera","x"] gives wanted=["camera"].
                    if (indexOfWhich(w) >= 0 && !wanted.contains(w)) {
                        wanted.add(w);
                        pendingWhich.add(w);
                    }
                }
            }
            // With nothing valid to request, resolves at once with an empty granted map, because
            // pendingWhich is also empty.
            if (wanted.isEmpty()) {
                call.resolve(buildGrantedResult());
                return;
            }
            // The callback is named by string, so renaming permissionsCallback also requires
            // changing this argument.
            requestPermissionForAliases(wanted.toArray(new String[0]), call, "permissionsCallback");
        } catch (Exception e) {
            call.reject("申请权限时出错：" + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
        }
    }

    @PermissionCallback
    private void permissionsCallback(PluginCall call) {
        if (call == null) return;
        // Re-checks each permission with checkSelfPermission instead of using the dialog outcome,
        // so the result reflects the actual grant state.
        call.resolve(buildGrantedResult());
    }

    /** 构造 {"granted": {which: bool, ...}} —— 只含 requestAppPermissions 请求过的 which 键。 */
    private JSObject buildGrantedResult() {
        JSObject granted = new JSObject();
        Context ctx = getContext();
        for (String w : pendingWhich) {
            int idx = indexOfWhich(w);
            // An unknown key reports false rather than throwing.
            boolean ok = idx >= 0 && hasPermission(ctx, WHICH_PERMS[idx]);
            granted.put(w, ok);
        }
        JSObject ret = new JSObject();
        ret.put("granted", granted);
        return ret;
    }

    // Linear search returning the shared index into WHICH_KEYS and WHICH_PERMS, or -1 for null or
    // unknown keys.
    private int indexOfWhich(String w) {
        if (w == null) return -1;
        for (int i = 0; i < WHICH_KEYS.length; i++) {
            if (WHICH_KEYS[i].equals(w)) return i;
        }
        return -1;
    }

    private boolean hasPermission(Context ctx, String perm) {
        // Any exception during the check counts as not granted.
        try { return ContextCompat.checkSelfPermission(ctx, perm) == PackageManager.PERMISSION_GRANTED; }
        catch (Exception e) { return false; }
    }
}
