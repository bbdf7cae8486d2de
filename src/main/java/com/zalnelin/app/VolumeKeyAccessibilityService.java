/*
 * Triggers an SOS when volume-up is pressed three times within 1.5 seconds, through an
 * accessibility service that asks to filter key events. onKeyEvent keeps the last three press
 * times in a sliding array; on a match it clears the window, starts a 30 second cooldown and, if
 * the stored guard config has enabled set, runs GuardService.performSos on a new thread.
 */
package com.zalnelin.app;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import org.json.JSONObject;

public class VolumeKeyAccessibilityService extends AccessibilityService {
  private static final long PRESS_WINDOW_MS = 1500L;
  private static final long COOLDOWN_MS = 30_000L;
  private static final int REQUIRED_PRESSES = 3;

  private final long[] pressTimes = new long[REQUIRED_PRESSES];
  private int pressCount = 0;
  private long lastTriggerAt = 0L;

  @Override
  protected void onServiceConnected() {
    super.onServiceConnected();
    try {
      AccessibilityServiceInfo info = getServiceInfo();
      if (info != null) {
        // onKeyEvent receives key events only while this flag is set on the service info.
        info.flags |= AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS;
        setServiceInfo(info);
      }
    } catch (Exception ignored) {
    }
  }

  @Override
  public void onAccessibilityEvent(AccessibilityEvent event) {
  }

  @Override
  public void onInterrupt() {
  }

  @Override
  protected boolean onKeyEvent(KeyEvent event) {
    if (event == null) return false;
    try {
      if (event.getKeyCode() != KeyEvent.KEYCODE_VOLUME_UP) return false;
      if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
      // Ignores auto-repeats from a held key, so only separate presses count.
      if (event.getRepeatCount() != 0) return false;

      long now = SystemClock.uptimeMillis();
      // The cooldown runs from the last match even when the guard was disabled then, since
      // lastTriggerAt is set before that check.
      if (now - lastTriggerAt < COOLDOWN_MS) return false;

      // Shifts times left so index 0 holds the oldest of the last three; with presses at 100, 900
      // and 1400 the span is 1300 ms, within the window.
      for (int i = 0; i < pressTimes.length - 1; i++) pressTimes[i] = pressTimes[i + 1];
      pressTimes[pressTimes.length - 1] = now;
      if (pressCount < REQUIRED_PRESSES) pressCount++;

      if (pressCount >= REQUIRED_PRESSES) {
        // A span too long leaves the window intact, so the next press can still match with the two
        // most recent ones.
        if (now - pressTimes[0] <= PRESS_WINDOW_MS) {
          resetWindow();
          lastTriggerAt = now;
          if (isGuardEnabled()) {
            triggerSos();
            return false;
          }
        }
      }
      // Every path returns false, so the volume key keeps its normal effect.
      return false;
    } catch (Exception ignored) {
      return false;
    }
  }

  private void resetWindow() {
    pressCount = 0;
    for (int i = 0; i < pressTimes.length; i++) pressTimes[i] = 0L;
  }

  private boolean isGuardEnabled() {
    try {
      String json = GuardStore.getConfigJson(getApplicationContext());
      // A missing or empty config, or unparseable JSON, counts as disabled.
      if (json == null || json.isEmpty()) return false;
      JSONObject cfg = new JSONObject(json);
      return cfg.optBoolean("enabled", false);
    } catch (Exception ignored) {
      return false;
    }
  }

  private void triggerSos() {
    try {
      final Context appCtx = getApplicationContext();
      // performSos runs on its own thread so key event handling is not held up.
      new Thread(() -> {
        try {
          GuardService.performSos(appCtx, "volume_key");
        } catch (Exception ignored) {
        }
      }, "guard-volume-sos").start();
    } catch (Exception ignored) {
    }
  }
}
