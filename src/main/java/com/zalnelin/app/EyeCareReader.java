/*
 * Samples the front camera off-screen and reports, about once every 1.1 s, the face count, an
 * estimated face distance, how far the face sits below the frame centre, average brightness and a
 * posture hint. start clamps the thresholds, creates a background HandlerThread and posts
 * openCamera to it. The camera's preview callback drops frames that come too soon and hands the
 * rest to processFrame. processFrame converts NV21 to ARGB, runs the platform face detector and
 * stores a new Sample in the volatile latest field. snapshot reads that field from any thread and
 * publishError replaces it, while stop posts releaseCamera to the same thread and then quits it.
 */
package com.zalnelin.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.FaceDetector;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;

import java.util.List;

/**
 * 护眼检测用的前置摄像头读取器（离线运行）。
 *
 * 工作流：
 *   1. start(nearCm, tipRatio, focalRatio) 打开前置摄像头。Camera1 不绘制，setPreviewTexture 喂一个
 *      不挂 View 的 dummy SurfaceTexture。每 SAMPLE_INTERVAL_MS 处理一帧。
 *   2. 每帧：NV21 → RGB565 → FaceDetector.findFaces（Android 原生人脸检测，无第三方模型）。
 *      只取一张脸：
 *        · faceCount：检测到的脸数（0 = 没看到人）
 *        · distanceCm ≈ focalRatio · 6.3cm × previewWidth / eyesDistancePx
 *          （6.3cm 是成人瞳距平均值；focalRatio 是标定系数）
 *        · verticalOffset：脸中心相对帧中心的垂直偏移，按半帧高归一（>0 表示低头）
 *        · brightness：帧平均亮度（0~255）
 *        · hint：太近/低头/姿势正常 的提示
 *   3. stop() 释放摄像头与线程。
 *
 * 权限：调用方负责先申请相机权限。本类做一道兜底检查。
 */
public final class EyeCareReader {

    /** 单例。 */
    private static volatile EyeCareReader instance = null;

    /**
     * Double-checked locking on the volatile field: the first read without the lock covers the
     * usual case, and the second read inside the lock stops two threads from both creating a
     * reader. Only the first call's Context is used; later callers get the existing reader
     * whatever Context they pass.
     */
    public static EyeCareReader getInstance(Context ctx) {
        EyeCareReader local = instance;
        if (local == null) {
            synchronized (EyeCareReader.class) {
                local = instance;
                if (local == null) {
                    local = new EyeCareReader(ctx);
                    instance = local;
                }
            }
        }
        return local;
    }

    /** 当期快照。 */
    public static final class Sample {
        /**
         * The defaults mean nothing has been measured yet: ok is false, there are no faces, and
         * distanceCm is -1, which buildHint treats as no distance estimate.
         */
        public boolean ok = false;
        public int faceCount = 0;
        public double distanceCm = -1;
        public double verticalOffset = 0; // +：脸中心在帧中心下方；-：上方
        public int brightness = 0;
        public String hint = "";
        /**
         * Wall-clock milliseconds when the sample was built.
         */
        public long at = 0;
        public String error = "";
    }

    // 成人瞳距平均约 6.3cm，作距离换算的基准
    private static final float INTEROCULAR_CM = 6.3f;
    // 帧间隔：1.1s 一帧，CPU/电量友好
    private static final long SAMPLE_INTERVAL_MS = 1100L;

    /**
     * Application context taken in the constructor, used for the permission and front-camera
     * checks.
     */
    private final Context app;

    /**
     * Opened on the handler thread and cleared by releaseCamera before it is released, so a second
     * release finds null.
     */
    private Camera camera;
    private SurfaceTexture dummyTexture;
    private HandlerThread thread;
    private Handler handler;
    /**
     * Set by start once the open has been posted and cleared by stop; the preview callback drops
     * frames while it is false.
     */
    private boolean running = false;
    /**
     * elapsedRealtime of the last processed frame, read and written only inside the preview
     * callback.
     */
    private long lastProcessMs = 0;
    /**
     * openCamera overwrites both with the chosen preview size, and they stay 320x240 when no size
     * qualifies; processFrame reads each once per frame.
     */
    private volatile int pvW = 320;  // camera preview width（NV21 帧尺寸）
    private volatile int pvH = 240;  // camera preview height

    // 阈值（由 start 传入，这里是默认值）
    private volatile int nearCm = 35;
    private volatile double tipRatio = 0.45;
    private volatile double focalRatio = 0.97;

    /**
     * Each sample is replaced whole and not changed after it is stored, so a reader of this
     * volatile field gets one complete Sample.
     */
    private volatile Sample latest = new Sample();

    private EyeCareReader(Context ctx) {
        this.app = ctx.getApplicationContext();
    }

    /**
     * Scans all cameras for one facing front; any exception from the camera service counts as
     * unsupported.
     */
    public static boolean isSupported(Context ctx) {
        try {
            int n = Camera.getNumberOfCameras();
            Camera.CameraInfo ci = new Camera.CameraInfo();
            for (int i = 0; i < n; i++) {
                Camera.getCameraInfo(i, ci);
                if (ci.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    return true;
                }
            }
        } catch (Exception ignored) {}
        return false;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Static, so it can run before any reader exists, and then it reports a default Sample.
     * Distance is rounded to one decimal and the offset to two: 32.592 cm becomes 32.6 and 0.4999
     * becomes 0.5, while the default distance of -1 stays -1.0.
     */
    public static JSObject snapshot() {
        EyeCareReader e = instance;
        Sample s = e != null ? e.latest : new Sample();
        JSObject out = new JSObject();
        out.put("ok", s.ok);
        out.put("faceCount", s.faceCount);
        out.put("distanceCm", Math.round(s.distanceCm * 10.0) / 10.0);
        out.put("verticalOffset", Math.round(s.verticalOffset * 100.0) / 100.0);
        out.put("brightness", s.brightness);
        out.put("hint", s.hint == null ? "" : s.hint);
        out.put("at", s.at);
        out.put("error", s.error != null ? s.error : "");
        return out;
    }

    /** @return true=正在采集 */
    public boolean start(int nearCmIn, double tipRatioIn, double focalRatioIn) {
        // The thresholds are clamped and stored before the running check, so calling start again
        // while running changes the thresholds the next frame uses. Example: nearCmIn 100 becomes
        // 80 and tipRatioIn 0.05 becomes 0.15.
        nearCm = Math.max(15, Math.min(80, nearCmIn));
        tipRatio = Math.max(0.15, Math.min(0.9, tipRatioIn));
        focalRatio = Math.max(0.4, Math.min(2.0, focalRatioIn));
        if (running) return true;
        if (!hasCameraPermission()) {
            publishError("还没给相机权限，请在弹窗里允许后重试");
            return false;
        }
        if (!isSupported(app)) {
            publishError("这台手机没有前置摄像头，用不了护眼检测");
            return false;
        }
        try {
            // The camera is opened on this thread, so Camera1 delivers its preview callbacks to
            // this thread's looper and frame processing stays off the caller's thread.
            thread = new HandlerThread("offline-eyecare");
            thread.start();
            handler = new Handler(thread.getLooper());
            handler.post(this::openCamera);
            // running becomes true as soon as the open is posted; a later failure to open shows up
            // only through publishError, not through this return value.
            running = true;
            return true;
        } catch (Exception e) {
            publishError("启动相机时出错了");
            running = false;
            return false;
        }
    }

    public void stop() {
        running = false;
        // The release is posted to the camera thread before quitSafely, so it runs after work
        // already queued and on the thread that opened the camera. With no handler there is no
        // thread, so the release runs here.
        if (handler != null) {
            try { handler.post(this::releaseCamera); } catch (Exception ignored) {}
        } else {
            releaseCamera();
        }
        try {
            if (thread != null) thread.quitSafely();
        } catch (Exception ignored) {}
        thread = null;
        handler = null;
    }

    /**
     * Runs on the handler thread.
     */
    private void openCamera() {
        try {
            int camId = frontCameraId();
            if (camId < 0) {
                publishError("这台手机没有前置摄像头");
                return;
            }
            Camera cam = Camera.open(camId);
            // Published at once, so releaseCamera frees it when a later step throws.
            camera = cam;
            Camera.Parameters params = cam.getParameters();
            Camera.Size best = choosePreviewSize(params);
            // When no size qualifies, the camera's own preview size stays in place and pvW and pvH
            // keep their earlier values.
            if (best != null) {
                params.setPreviewSize(best.width, best.height);
                // A rejected setParameters is ignored, and pvW and pvH are still updated.
                try { cam.setParameters(params); } catch (Exception ignored) {}
                pvW = best.width;
                pvH = best.height;
            }
            dummyTexture = new SurfaceTexture(10);
            cam.setPreviewTexture(dummyTexture);
            // Called for every preview frame. A frame that arrives less than SAMPLE_INTERVAL_MS
            // after the last processed one is dropped: frames at 33 ms through 1099 ms after it
            // are skipped, and the first one at 1100 ms or later is processed. Exceptions are
            // caught so they do not leave the camera callback.
            cam.setPreviewCallback((data, c) -> {
                try {
                    if (!running || data == null) return;
                    long now = SystemClock.elapsedRealtime();
                    if (now - lastProcessMs < SAMPLE_INTERVAL_MS) return;
                    lastProcessMs = now;
                    processFrame(data, c);
                } catch (Exception ignored) {
                }
            });
            cam.startPreview();
        } catch (Exception e) {
            publishError("相机打不开，可能被别的应用占用了");
            // Frees whatever openCamera reached before it failed, including a camera that opened
            // but could not start its preview.
            releaseCamera();
        }
    }

    /**
     * Clears the field before releasing, so a second call, such as from stop after a failed open,
     * has nothing to release. Each step is guarded on its own, so one failure does not skip the
     * rest.
     */
    private void releaseCamera() {
        Camera cam = camera;
        camera = null;
        if (cam != null) {
            try { cam.setPreviewCallback(null); } catch (Exception ignored) {}
            try { cam.stopPreview(); } catch (Exception ignored) {}
            try { cam.release(); } catch (Exception ignored) {}
        }
        try { if (dummyTexture != null) dummyTexture.release(); } catch (Exception ignored) {}
        dummyTexture = null;
    }

    /**
     * Same scan as isSupported, but it returns the index of the first front camera, or -1.
     */
    private int frontCameraId() {
        try {
            int n = Camera.getNumberOfCameras();
            Camera.CameraInfo ci = new Camera.CameraInfo();
            for (int i = 0; i < n; i++) {
                Camera.getCameraInfo(i, ci);
                if (ci.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) return i;
            }
        } catch (Exception ignored) {}
        return -1;
    }

    /**
     * Picks the supported size with the smallest area that is at least 320x240 and has even sides;
     * from 1280x720, 640x480 and 352x288 it returns 352x288. It returns null when the list is
     * empty, when nothing qualifies or when the query throws. Areas are compared as long values.
     */
    private Camera.Size choosePreviewSize(Camera.Parameters p) {
        try {
            List<Camera.Size> sizes = p.getSupportedPreviewSizes();
            if (sizes == null || sizes.isEmpty()) return null;
            // 取不小于 320x240 的最小尺寸；宽高需为偶数
            Camera.Size pick = null;
            for (Camera.Size s : sizes) {
                if (s.width < 320 || s.height < 240) continue;
                if ((s.width & 1) != 0 || (s.height & 1) != 0) continue;
                if (pick == null) pick = s;
                else if ((long) s.width * s.height < (long) pick.width * pick.height) pick = s;
            }
            return pick;
        } catch (Exception e) {
            return null;
        }
    }

    private void processFrame(byte[] nv21, Camera cam) {
        final int w = pvW;
        final int h = pvH;
        // A frame must hold a full Y plane plus an interleaved chroma plane half its size: 320x240
        // needs 76800 × 3 / 2 = 115200 bytes. Short buffers or odd sizes are skipped, and latest
        // keeps its earlier value.
        if (w <= 0 || h <= 0 || (w & 1) != 0 || (h & 1) != 0) return;
        final int need = w * h * 3 / 2;
        if (nv21.length < need) return;

        Sample s = new Sample();
        s.at = System.currentTimeMillis();
        try {
            int[] pixels = nv21ToArgb(nv21, w, h);
            s.brightness = averageLuma(nv21, w, h);

            Bitmap bmp = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.RGB_565);
            // The platform detector is limited to one face and needs an RGB_565 bitmap, which is
            // why the pixels are packed into that config. The bitmap is recycled right after
            // detection because a new one is built for every frame.
            FaceDetector fd = new FaceDetector(w, h, 1);
            FaceDetector.Face[] faces = new FaceDetector.Face[1];
            int found = fd.findFaces(bmp, faces);
            bmp.recycle();

            // found is 0 when no face is seen, and only faces[0] is ever read.
            s.faceCount = Math.max(0, found);
            if (found > 0 && faces[0] != null) {
                FaceDetector.Face f = faces[0];
                float interocularPx = f.eyesDistance();
                PointF mid = new PointF();
                f.getMidPoint(mid);
                // An eye distance of 4 px or less leaves distanceCm at -1. Example: width 320,
                // eyes 60 px apart and focalRatio 0.97 give 0.97 × 6.3 × 320 / 60 ≈ 32.6 cm, which
                // is under the default nearCm of 35.
                if (interocularPx > 4f) {
                    s.distanceCm = focalRatio * INTEROCULAR_CM * w / interocularPx;
                }
                // The offset is divided by half the frame height: with h 240, a midpoint at y 180
                // gives (180 − 120) / 120 = 0.5, which is above the default tipRatio of 0.45.
                float cy = h / 2.0f;
                s.verticalOffset = (mid.y - cy) / cy;
            }
            s.hint = buildHint(s);
            s.ok = true;
        } catch (Exception e) {
            s.ok = false;
            s.error = "没看清，稍后再试";
        }
        latest = s;
    }

    /**
     * The checks run in priority order: no face, then too close, then head too low. A missing
     * distance of -1 skips the too-close check.
     */
    private String buildHint(Sample s) {
        if (s.faceCount <= 0) return "没看到脸，把手机正对着自己";
        if (s.distanceCm > 0 && s.distanceCm < nearCm) return "离得太近了，把手机拿远一点";
        if (s.verticalOffset > tipRatio) return "头低得有点厉害，把手机往上抬一抬";
        return "姿势不错，保持住";
    }

    /**
     * Replaces the latest sample with one holding only the message and the time, so snapshot shows
     * the error until the next processed frame.
     */
    private void publishError(String msg) {
        Sample s = new Sample();
        s.ok = false;
        s.error = msg == null ? "" : msg;
        s.at = System.currentTimeMillis();
        latest = s;
    }

    private boolean hasCameraPermission() {
        try {
            return ContextCompat.checkSelfPermission(app, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            return false;
        }
    }

    // —— NV21 → 不透明 ARGB 颜色（BT.601 full 范围），再交给 RGB_565 的 Bitmap。
    // 每 1.1s 一帧，这点 CPU 可接受 ——
    // U/V 平面起点 = w*h（NV21 布局：Y 全帧，之后 V,U 交错 1/4 采样）。
    static int[] nv21ToArgb(byte[] nv21, int w, int h) {
        final int frameSize = w * h;
        int[] out = new int[frameSize];
        for (int j = 0; j < h; j++) {
            int yRow = j * w;
            // Each pair of image rows shares one chroma row of w bytes placed after the Y plane;
            // with w 320 and h 240, row 5 reads its chroma from 76800 + 2 × 320 = 77440.
            int uvRow = frameSize + (j >> 1) * w;
            for (int i = 0; i < w; i++) {
                int y = nv21[yRow + i] & 0xff;
                // i & ~1 maps pixels 2k and 2k+1 to the same byte pair, with V first as NV21
                // stores it. A pair past the end of the buffer falls back to 128 for both, which
                // adds no colour.
                int uvIdx = uvRow + (i & ~1);
                int v, u;
                if (uvIdx + 1 < nv21.length) {
                    v = nv21[uvIdx] & 0xff;
                    u = nv21[uvIdx + 1] & 0xff;
                } else {
                    v = 128;
                    u = 128;
                }
                // BT.601 full-range conversion; each channel is clamped to 0..255 before packing.
                int r = clamp255(y + 1.402 * (v - 128));
                int g = clamp255(y - 0.344136 * (u - 128) - 0.714136 * (v - 128));
                int b = clamp255(y + 1.772 * (u - 128));
                // Bitmap.createBitmap takes ARGB colour ints and packs them into 565 itself.
                out[yRow + i] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return out;
    }

    // 灰度平均（抽样 16 步）：仅作亮度提示用
    static int averageLuma(byte[] nv21, int w, int h) {
        final int frameSize = w * h;
        long sum = 0;
        int n = 0;
        try {
            // Reads only every 16th Y byte, for example 4800 of the 76800 in a 320x240 frame. An
            // index past the end of a short buffer makes the whole average 0.
            for (int idx = 0; idx < frameSize; idx += 16) {
                sum += nv21[idx] & 0xff;
                n++;
            }
            return n > 0 ? (int) (sum / n) : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Casting truncates toward zero, so 254.9 becomes 254.
     */
    private static int clamp255(double v) {
        if (v < 0) return 0;
        if (v > 255) return 255;
        return (int) v;
    }
}
