/*
 * Runs MediaPipe face landmark detection on bitmaps handed in by a caller, doing model loading and
 * inference on one private background looper thread so the caller never waits for it. The first
 * submit or warm call creates that thread and posts the model load. Frames submitted before the
 * load finishes are dropped. Each accepted frame is processed on the worker thread, and the first
 * face's landmarks are published through volatile fields that other threads poll. close posts the
 * landmarker's release onto the same thread, then quits it.
 */
package livekit.org.webrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import com.google.mediapipe.framework.image.BitmapImageBuilder;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.core.Delegate;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/*
 * 端侧人脸跟踪：MediaPipe Face Landmarker（VIDEO 模式，CPU delegate），在后台线程上运行。
 * 最新一帧的人脸关键点存为 float 数组（每点 x,y,z）和 JSON 字符串。
 */
public class FaceTracker {

    private static final String TAG = "MochiFx";

    private final Context ctx;
    private HandlerThread thread;
    private Handler handler;
    private FaceLandmarker landmarker;

    /**
     * Once a load error sets this, submit refuses every later frame; nothing in the class resets
     * it, not even close.
     */
    private volatile boolean failed = false;

    public volatile boolean busy = false;   // 上一帧还在处理时不接收新帧
    public volatile String status = "idle";  // idle / loading / ready / failed
    public volatile String error = "";       // 失败原因（模型加载失败时带 "model: " 前缀）
    /**
     * Only the worker thread increments this, so the non-atomic ++ has a single writer; readers
     * compare it with the last value they saw to detect a new result.
     */
    public volatile int seq = 0;             // 结果递增序号
    public volatile String lmJson = "";      // 上帧关键点的 JSON 数组（含括号）
    public volatile float[] lm = null;       // 上帧关键点（每点 x,y,z）
    public volatile long lastAt = 0;         // 上次结果的 SystemClock.uptimeMillis()

    public FaceTracker(Context ctx) {
        this.ctx = ctx.getApplicationContext();
    }

    // 惰性启动：第一次需要时才起线程并加载模型。
    private void start() {
        // Repeated calls do nothing while a thread exists; close nulls it, so a later call builds
        // a fresh thread and loads the model again.
        if (thread != null) return;
        thread = new HandlerThread("mochi-face");
        thread.start();
        handler = new Handler(thread.getLooper());
        status = "loading";
        handler.post(() -> {
            ByteBuffer model;
            try { model = loadModel(); }
            catch (Exception e) { failed = true; status = "failed"; error = "model: " + e.getMessage(); return; }

            final Delegate delegate = Delegate.CPU;
            try {
                ((Buffer) model).rewind();
                BaseOptions base = BaseOptions.builder().setModelAssetBuffer(model).setDelegate(delegate).build();
                FaceLandmarker.FaceLandmarkerOptions opts = FaceLandmarker.FaceLandmarkerOptions.builder()
                        .setBaseOptions(base)
                        .setRunningMode(RunningMode.VIDEO)  // detectForVideo + 单调时间戳
                        .setNumFaces(1)
                        .setOutputFaceBlendshapes(false)
                        .build();
                landmarker = FaceLandmarker.createFromOptions(ctx, opts);
                status = "ready";
                Log.i(TAG, "face tracking ready on " + delegate);
            } catch (Throwable t) {
                Log.w(TAG, "face tracking " + delegate + " failed", t);
                error = String.valueOf(t.getMessage());
                failed = true;
                status = "failed";
            }
        });
    }

    // 提交一帧。忙碌或模型未就绪时丢帧并返回 false；加载失败后一直返回 false。
    public boolean submit(final Bitmap rgba) {
        if (failed) return false;
        start();
        // landmarker stays null until the posted load succeeds, so frames arriving while status is
        // loading are rejected rather than queued.
        if (busy || landmarker == null) return false;
        // busy is set before posting and cleared in finally, so at most one frame is in flight; if
        // detection throws, the previous result fields stay as they were.
        busy = true;
        final long ts = SystemClock.uptimeMillis();  // 单调递增，VIDEO 模式要求
        handler.post(() -> {
            try {
                MPImage img = new BitmapImageBuilder(rgba).build();
                List<List<NormalizedLandmark>> faces = landmarker.detectForVideo(img, ts).faceLandmarks();
                if (faces != null && !faces.isEmpty()) {
                    List<NormalizedLandmark> pts = faces.get(0);
                    // Point i occupies buf[3i..3i+2]; for example, point 2's z is buf[8].
                    float[] buf = new float[pts.size() * 3];
                    StringBuilder json = new StringBuilder(pts.size() * 24).append('[');
                    for (int i = 0; i < pts.size(); i++) { NormalizedLandmark p = pts.get(i);
                        int b = i * 3;
                        buf[b] = p.x(); buf[b + 1] = p.y(); buf[b + 2] = p.z();
                        if (i > 0) json.append(',');
                        json.append(round(p.x())).append(',').append(round(p.y())).append(',').append(round(p.z())); }
                    // lm, lmJson and lastAt are separate writes with seq bumped last, so a reader
                    // should check seq before reading them together.
                    lm = buf;
                    lmJson = json.append(']').toString();
                } else { lm = null; lmJson = ""; }
                lastAt = SystemClock.uptimeMillis();
                seq++;
            } catch (Throwable t) {
                Log.w(TAG, "face detect failed", t);
            } finally {
                busy = false;
            }
        });
        return true;
    }

    // 提前启动线程并加载模型；start 幂等，可多次调用。
    public void warm() {
        start();
    }

    // 四舍五入到 5 位小数后转字符串。
    private static String round(float v) {
        // Example: 0.123456 becomes 12345.6, Math.round gives 12346, and dividing yields 0.12346.
        float r = Math.round(v * 100000f) / 100000f;
        return String.valueOf(r);
    }

    private ByteBuffer loadModel() throws Exception {
        ByteBuffer direct;
        try (InputStream in = ctx.getAssets().open("fx/face_landmarker.task");
             ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            // The read loop copies 64 KiB chunks until read returns -1 at end of stream.
            byte[] tmp = new byte[65536];
            int n;
            while ((n = in.read(tmp)) > 0) bos.write(tmp, 0, n);
            // 模型以 direct 缓冲交给 MediaPipe。
            byte[] all = bos.toByteArray();
            direct = ByteBuffer.allocateDirect(all.length).order(ByteOrder.nativeOrder());
            // put moves the position to the end, which is why the buffer is rewound before
            // returning.
            direct.put(all);
            ((Buffer) direct).rewind();
        }
        return direct;
    }

    public void close() {
        // The landmarker is captured locally because the fields are nulled below, before the
        // posted release runs. quitSafely still runs messages already queued, so any pending
        // detection finishes before the release.
        final FaceLandmarker toClose = landmarker;
        try { if (handler != null) handler.post(() -> {
            try { if (toClose != null) toClose.close(); } catch (Throwable ignored) {}
        }); } catch (Throwable ignored) {}
        try { if (thread != null) thread.quitSafely(); } catch (Throwable ignored) {}
        thread = null; handler = null; landmarker = null;
    }
}
