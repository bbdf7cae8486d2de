/*
 * Runs one runtime-permission request at a time and reports a map from each permission name to
 * whether it was granted. State is a single static slot, a callback plus the requested names,
 * guarded by the class lock. request fills the slot, and handleResult, called from the activity's
 * onRequestPermissionsResult, empties it. A newer request ends any older pending callback with all
 * false.
 */
package com.zalnelin.app;

import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 离线权限桥:统一申请一组运行时权限,结果以「权限名 → 是否授予」回调。
 *
 * 实现要点:
 *   1. pending 单槽:一次只保留一个进行中的 PermBridge.request,新请求会把旧回调以全 false 结束。
 *   2. onRequestPermissionsResult 里调 PermBridge.handleResult,请求码匹配时由它吃掉事件。
 *   3. 申请失败或参数无效时回调全 false。
 */
public final class PermBridge {
  private PermBridge() {}

  /**
   * Fixed code by which handleResult recognises its own results; no other request in the app
   * should use it.
   */
  private static final int REQUEST_CODE = 9200;

  public interface Callback {
    void onResult(Map<String, Boolean> results);
  }

  private static Callback pendingCallback = null;
  private static String[] pendingPermissions = null;

  /**
   * 申请一组权限,对整组发起系统权限请求。
   * permissions[] 里的字符串直接用 android.Manifest.permission.* 常量。
   */
  public static void request(AppCompatActivity activity, String[] permissions, Callback callback) {
    if (activity == null || permissions == null || permissions.length == 0) {
      if (callback != null) {
        // With a null array allFalse returns an empty map.
        try { callback.onResult(allFalse(permissions)); } catch (Exception ignored) {}
      }
      return;
    }

    // The replaced callback is taken inside the lock but called outside it, so user code never
    // runs while the lock is held.
    Callback orphan;
    synchronized (PermBridge.class) {
      orphan = pendingCallback;
      // Cloned so later changes to the caller's array do not alter the fallback names.
      pendingPermissions = permissions.clone();
      pendingCallback = callback;
    }

    // 上一个没回来的顶掉,告诉它全 false
    if (orphan != null && orphan != callback) {
      try { orphan.onResult(allFalse(permissions)); } catch (Exception ignored) {}
    }

    try {
      ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
    } catch (Exception e) {
      // Reads the slot back rather than using callback, so whichever callback is pending now is
      // cleared and told false.
      Callback cb;
      synchronized (PermBridge.class) {
        cb = pendingCallback;
        pendingCallback = null;
        pendingPermissions = null;
      }
      if (cb != null) {
        try { cb.onResult(allFalse(permissions)); } catch (Exception ignored) {}
      }
    }
  }

  /**
   * onRequestPermissionsResult 里调用,看是不是我们的请求。
   * @return true 表示已吃掉事件,false 让 super 继续
   */
  public static boolean handleResult(int requestCode, String[] permissions, int[] grantResults) {
    if (requestCode != REQUEST_CODE) return false;

    Callback cb;
    String[] req;
    synchronized (PermBridge.class) {
      cb = pendingCallback;
      req = pendingPermissions;
      pendingCallback = null;
      pendingPermissions = null;
    }
    if (cb == null) return true; // 是我们的请求码但没人等,仍然吃掉

    Map<String, Boolean> out = new LinkedHashMap<>();
    // Names come from the system's array first, then the stored request, then an empty list.
    String[] names = permissions != null ? permissions : (req != null ? req : new String[0]);
    for (int i = 0; i < names.length; i++) {
      // Missing or short grant arrays count as denied: names [a,b] with grants [GRANTED] give
      // {a=true, b=false}.
      boolean ok = (grantResults != null
          && i < grantResults.length
          && grantResults[i] == PackageManager.PERMISSION_GRANTED);
      out.put(names[i], ok);
    }
    try { cb.onResult(out); } catch (Exception ignored) {}
    return true;
  }

  private static Map<String, Boolean> allFalse(String[] permissions) {
    // Keeps request order; a name listed twice collapses to one key.
    Map<String, Boolean> m = new LinkedHashMap<>();
    if (permissions != null) {
      for (String p : permissions) m.put(p, false);
    }
    return m;
  }
}
