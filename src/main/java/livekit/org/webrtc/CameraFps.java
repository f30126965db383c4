/*
 * Finds the live Camera2 session behind a WebRTC camera capturer through reflection and reissues
 * its repeating capture request with a chosen AE target frame-rate range plus exposure,
 * stabilization and focus settings. lock checks the capturer and session on the caller's thread,
 * then posts apply onto the session's camera thread handler, where the request is built and
 * submitted. apply picks the range with better as the comparator and reads private session fields
 * through get. Every outcome, success or the reason for stopping, is written as a short status
 * string to last, which both threads write.
 */
package livekit.org.webrtc;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.util.Range;
import android.util.Rational;
import android.view.Surface;

import java.lang.reflect.Field;

/*
 * 通过反射取得 CameraCapturer 当前的 Camera2Session，在相机线程上重新下发
 * setRepeatingRequest：锁定一个上限 20–30 fps 的 AE 目标帧率区间，并设置曝光补偿、
 * 防抖和连续自动对焦。结果写入 last，供调试读取。
 */
public final class CameraFps {

    /**
     * Volatile because lock writes it on the caller's thread and apply writes it on the camera
     * thread, so readers see the latest write.
     */
    public static volatile String last = "";  // 最近一次结果，供调试

    /**
     * Returns true once the work is posted, not once it succeeds; the real outcome lands in last
     * later, when apply runs.
     */
    public static boolean lock(Object capturer, int minFps) {
        try {
            if (!(capturer instanceof CameraCapturer)) { last = "not-camera"; return false; }
            // Reads a private field by name, so a missing field throws NoSuchFieldException,
            // caught below as "err:NoSuchFieldException".
            Field fs = CameraCapturer.class.getDeclaredField("currentSession");
            fs.setAccessible(true);
            Object session = fs.get(capturer);
            // A null session means capture has not started; any other non-Camera2 session is
            // reported as camera1.
            if (!(session instanceof Camera2Session)) {
                last = session == null ? "no-session" : "camera1";
                return false;
            }
            Camera2Session s = (Camera2Session) session;
            Handler h = (Handler) get(s, "cameraThreadHandler");
            if (h == null) { last = "no-thread"; return false; }
            // Runs apply on the thread the session's handler belongs to, and the same handler
            // later receives the request's callbacks.
            h.post(() -> apply(s, minFps, h));
            return true;
        } catch (Throwable t) {
            last = "err:" + t.getClass().getSimpleName();
            return false;
        }
    }

    /**
     * Returns early, leaving the current request in place, wherever data is missing or no range
     * fits; only the final branch replaces the repeating request.
     */
    private static void apply(Camera2Session s, int minFps, Handler h) {
        try {
            CameraCaptureSession cap = (CameraCaptureSession) get(s, "captureSession");
            CameraDevice dev = (CameraDevice) get(s, "cameraDevice");
            Surface surface = (Surface) get(s, "surface");
            CameraCharacteristics ch = (CameraCharacteristics) get(s, "cameraCharacteristics");
            if (cap == null || dev == null || surface == null || ch == null) {
                last = "not-ready"; return;  // 已销毁或还没就绪，保留当前设置
            }
            Range<Integer>[] ranges = ch.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            if (ranges == null || ranges.length == 0) { last = "no-ranges"; return; }
            // 设备可能用 ms 单位（30000 = 30fps）；归一到 fps 再比较。
            int div = 1;
            // If any upper bound is 1000 or more, every range is divided by 1000: 15000-30000 and
            // 30000-30000 compare as 15-30 and 30-30.
            for (Range<Integer> r : ranges) { if (r.getUpper() >= 1000) div = 1000; }
            // 只考虑上限在 20–30 之间的区间，再用 better() 选最优。
            Range<Integer> best = null;
            for (Range<Integer> r : ranges) {
                int lo = r.getLower() / div, hi = r.getUpper() / div;
                // e.g. 7-15 and 60-60 are skipped, while 15-24 and 7-30 stay candidates.
                if (hi < 20 || hi > 30) continue;
                if (best == null || better(lo, hi, best.getLower() / div, best.getUpper() / div, minFps)) best = r;
            }
            if (best == null) {
                StringBuilder sb = new StringBuilder("no-steady-range:");
                for (Range<Integer> r : ranges) sb.append(r.getLower()).append('-').append(r.getUpper()).append(',');
                last = sb.toString();
                return;
            }
            // 下限过低（< 12 fps）时不改动，保留当前设置。
            if (best.getLower() / div < 12) {
                // e.g. a best range of 7-30 ends here as "kept:7-30" without touching the camera.
                last = "kept:" + best.getLower() / div + "-" + best.getUpper() / div;
                return;
            }
            CaptureRequest.Builder b = dev.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            b.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, best);
            b.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            b.set(CaptureRequest.CONTROL_AE_LOCK, false);
            // 曝光补偿约 +0.5 EV（按设备步长换算并夹在允许范围内）。
            try {
                Range<Integer> ev = ch.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
                Rational step = ch.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
                if (ev != null && step != null && step.floatValue() > 0f) {
                    // With a step of 1/3 EV, 0.5 / 0.333 = 1.5 rounds to 2 steps; with a step of
                    // 1/6 EV it is 3 steps.
                    int target = Math.round(0.5f / step.floatValue());
                    // A target of 2 with an advertised range of -1..1 is clamped to 1.
                    int v = Math.max(ev.getLower(), Math.min(ev.getUpper(), target));
                    b.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, v);
                }
            } catch (Throwable ignored) {}
            // OIS 优先：支持光学防抖时开 OIS 并关电子防抖；否则退回电子防抖。
            boolean ois = false;
            int[] oisModes = ch.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION);
            // OIS is used only if the ON mode appears among the supported modes.
            if (oisModes != null) for (int m : oisModes) if (m == CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON) ois = true;
            if (ois) {
                b.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON);
                b.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF);
            } else {
                int[] vs = ch.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES);
                if (vs != null) for (int m : vs) {
                    if (m == CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON) {
                        b.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON);
                    }
                }
            }
            // 支持时使用连续视频自动对焦。
            int[] af = ch.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            if (af != null) for (int m : af) {
                if (m == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO) {
                    b.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                }
            }
            b.addTarget(surface);
            // Replaces the session's repeating request; the null callback means capture results
            // are not observed here.
            cap.setRepeatingRequest(b.build(), null, h);
            last = "locked:" + best.getLower() / div + "-" + best.getUpper() / div;
        } catch (Throwable t) {
            last = "err:" + t.getClass().getSimpleName();
        }
    }

    /**
     * Searches only fields declared on the object's exact runtime class, not inherited ones.
     */
    private static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    // a 是否比 b 更优：下限 >= minFps 的优先；都满足时上限恰为 24 优先 → 上限低 → 下限高；
    // 都不满足时下限高 → 上限低。
    private static boolean better(int alo, int ahi, int blo, int bhi, int minFps) {
        // With minFps 15, 15-24 beats 10-30 because only the first reaches the minimum.
        boolean at = alo >= minFps;
        if (at != (blo >= minFps)) return at;
        if (at) {
            // Among qualifying ranges, 20-24 beats 20-25 by the 24 rule, 20-25 beats 20-30 by
            // lower upper, and 24-24 beats 20-24 by higher lower.
            boolean a24 = ahi == 24;
            if (a24 != (bhi == 24)) return a24;
            if (ahi != bhi) return ahi < bhi;
            return alo > blo;
        }
        // If neither reaches minFps, 12-30 beats 10-24 because the lower bound is compared first.
        if (alo != blo) return alo > blo;
        if (ahi != bhi) return ahi < bhi;
        // Equal ranges are not better, so the first of duplicate ranges is kept.
        return false;
    }
}
