/*
 * Measures heart rate by lighting the back camera's torch, reducing each preview frame to one
 * brightness value and counting pulse peaks in that series over time. measure starts a
 * HandlerThread whose single job opens and configures the camera, starts the preview with onFrame
 * as its callback, and schedules finish on the main looper after the chosen duration. onFrame
 * appends timestamp and value pairs under a lock on values; finish copies them, calls release,
 * runs estimateBpm and posts the result to the callback on the main thread. Any failure in the
 * setup job goes through fail, which releases everything and reports -1. One shared instance holds
 * the camera, thread and sample lists.
 */
package com.zalnelin.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * PPG 心率读取：使用后置摄像头+闪光灯，从红通道亮度估算心率（脉搏波频率）。
 * 需 CAMERA 权限。
 */
public final class PpgHeartReader {
  public interface Callback {
    void onResult(int bpm);
  }

  /**
   * Volatile so the double-checked locking in getInstance never hands out a half-built instance.
   */
  private static volatile PpgHeartReader instance;

  private Camera camera;
  private HandlerThread thread;
  private Handler handler;
  private SurfaceTexture dummyTexture;

  private boolean measuring = false;
  private final List<Long> times = new ArrayList<>();
  private final List<Float> values = new ArrayList<>();

  private PpgHeartReader() {}

  public static PpgHeartReader getInstance(Context ctx) {
    PpgHeartReader i = instance;
    if (i == null) {
      synchronized (PpgHeartReader.class) {
        i = instance;
        if (i == null) {
          i = new PpgHeartReader();
          instance = i;
        }
      }
    }
    return i;
  }

  /** 异步开始测量，durationSec 秒后回调（≤3 时按 15 秒）；需 CAMERA 权限已授予。*/
  public boolean measure(Activity activity, int durationSec, final Callback cb) {
    // thread is set here and cleared by release, so it covers the whole run, including the time
    // before the first job has opened the camera and set measuring.
    if (thread != null) return false;
    // Short or zero durations fall back to 15 seconds, e.g. 0 or 3 become 15, while 4 stays 4.
    final int sec = durationSec <= 3 ? 15 : durationSec;
    try {
      final int camId = findBackCameraId();
      // With no camera the call returns false before any thread is started, so a later call can
      // still proceed.
      if (camId < 0) return false;
      thread = new HandlerThread("ppg");
      thread.start();
      handler = new Handler(thread.getLooper());
      handler.post(() -> {
        try {
          camera = Camera.open(camId);
          if (camera == null) {
            fail(cb);
            return;
          }
          Camera.Parameters p = camera.getParameters();
          Camera.Size s = pickSize(p.getSupportedPreviewSizes());
          if (s != null) p.setPreviewSize(s.width, s.height);
          p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
          camera.setParameters(p);
          // The preview needs a texture to draw into before it will start; this one is never
          // displayed.
          dummyTexture = new SurfaceTexture(10);
          camera.setPreviewTexture(dummyTexture);
          // Old samples are cleared before measuring is set, so frames from this run never mix
          // with the previous one.
          times.clear();
          values.clear();
          measuring = true;
          camera.setPreviewCallback((data, cam) -> onFrame(data));
          camera.startPreview();
          // The timer starts only once the camera is open, so the result arrives about sec seconds
          // after setup, not after measure returned.
          new Handler(Looper.getMainLooper()).postDelayed(() -> finish(cb), sec * 1000L);
        } catch (Exception e) {
          fail(cb);
        }
      });
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  private void onFrame(byte[] data) {
    if (!measuring || data == null || data.length < 4) return;
    try {
      // Averages every second byte of the frame's second half, e.g. a 1000-byte frame reads
      // indices 500, 502 … 998, which is 250 samples.
      int start = data.length / 2;
      long sum = 0;
      int n = 0;
      for (int i = start; i < data.length; i += 2) {
        sum += (data[i] & 0xFF);
        n++;
      }
      if (n == 0) return;
      float mean = (float) sum / n;
      synchronized (values) {
        times.add(System.currentTimeMillis());
        values.add(mean);
      }
    } catch (Exception ignored) {
    }
  }

  private void finish(Callback cb) {
    List<Long> t;
    List<Float> v;
    synchronized (values) {
      t = new ArrayList<>(times);
      v = new ArrayList<>(values);
    }
    // release clears measuring first, so frames still arriving are dropped; the copies taken above
    // are unaffected.
    release();
    final int bpm = estimateBpm(t, v);
    new Handler(Looper.getMainLooper()).post(() -> {
      if (cb != null) {
        try {
          cb.onResult(bpm);
        } catch (Exception ignored) {
        }
      }
    });
  }

  private void fail(Callback cb) {
    release();
    new Handler(Looper.getMainLooper()).post(() -> {
      if (cb != null) {
        try {
          cb.onResult(-1);
        } catch (Exception ignored) {
        }
      }
    });
  }

  private void release() {
    measuring = false;
    try {
      if (camera != null) {
        camera.setPreviewCallback(null);
        camera.stopPreview();
      }
    } catch (Exception ignored) {
    }
    try {
      if (camera != null) {
        Camera.Parameters p = camera.getParameters();
        p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(p);
      }
    } catch (Exception ignored) {
    }
    try {
      if (camera != null) camera.release();
    } catch (Exception ignored) {
    }
    camera = null;
    try {
      if (dummyTexture != null) dummyTexture.release();
    } catch (Exception ignored) {
    }
    dummyTexture = null;
    try {
      if (thread != null) thread.quitSafely();
    } catch (Exception ignored) {
    }
    thread = null;
    handler = null;
  }

  /** 从亮度时间序列估心率：减去局部均值基线→以最大幅值的 25% 为阈值→峰间距至少 300ms。*/
  static int estimateBpm(List<Long> ts, List<Float> vs) {
    final int n = ts == null ? 0 : ts.size();
    if (n < 30 || vs.size() != n) return -1;
    final long t0 = ts.get(0);
    final long t1 = ts.get(n - 1);
    final double durationSec = (t1 - t0) / 1000.0;
    if (durationSec < 5) return -1;
    // 局部基线：最近约 1 秒窗口的均值，抑制缓慢体动，保留脉搏波（~1Hz）
    final double[] ac = new double[n];
    int winCount = 0;
    int winStart = 0;
    double winSum = 0;
    for (int i = 0; i < n; i++) {
      winSum += vs.get(i);
      winCount++;
      // Drops samples more than 1000 ms older than the current one, keeping at least the current
      // sample; with times 0, 400, 800, 1200 the sample at 0 leaves when 1200 arrives.
      while (ts.get(i) - ts.get(winStart) > 1000 && winCount > 1) {
        winSum -= vs.get(winStart);
        winStart++;
        winCount--;
      }
      double localMean = winSum / winCount;
      ac[i] = vs.get(i) - localMean;
    }
    double maxAbs = 0;
    for (double v : ac) maxAbs = Math.max(maxAbs, Math.abs(v));
    if (maxAbs <= 0) return -1;
    // Peaks must exceed a quarter of the largest deviation from baseline, which filters small
    // ripples.
    double th = maxAbs * 0.25;
    int beats = 0;
    long lastPeak = 0;
    for (int i = 1; i < n - 1; i++) {
      // A local maximum must be at least its left neighbour and strictly above its right, so a
      // flat top is counted once.
      if (ac[i] > th && ac[i] >= ac[i - 1] && ac[i] > ac[i + 1]) {
        long tp = ts.get(i);
        // Zero marks that no peak has been seen yet; the 300 ms gap limits counting to 200 beats
        // per minute.
        if (lastPeak == 0 || tp - lastPeak >= 300) {
          beats++;
          lastPeak = tp;
        }
      }
    }
    if (beats < 4) return -1;
    // For example 12 beats over 10 seconds gives 72; results outside 42 to 200 are rejected.
    double bpm = beats * 60.0 / durationSec;
    if (bpm < 42 || bpm > 200) return -1;
    return (int) Math.round(bpm);
  }

  /**
   * Prefers the first back-facing camera, otherwise camera 0 if any exist; -1 means none or a
   * query failure.
   */
  private static int findBackCameraId() {
    try {
      int n = Camera.getNumberOfCameras();
      Camera.CameraInfo ci = new Camera.CameraInfo();
      for (int i = 0; i < n; i++) {
        Camera.getCameraInfo(i, ci);
        if (ci.facing == Camera.CameraInfo.CAMERA_FACING_BACK) return i;
      }
      if (n > 0) return 0;
    } catch (Exception ignored) {
    }
    return -1;
  }

  private static Camera.Size pickSize(List<Camera.Size> sizes) {
    if (sizes == null || sizes.isEmpty()) return null;
    Camera.Size best = sizes.get(0);
    int bestScore = Integer.MAX_VALUE;
    for (Camera.Size s : sizes) {
      // Score is the distance from 320x240, e.g. 352x288 scores 32 + 48 = 80; ties keep the
      // earlier size.
      int score = Math.abs(s.width - 320) + Math.abs(s.height - 240);
      if (score < bestScore) {
        bestScore = score;
        best = s;
      }
    }
    return best;
  }
}
