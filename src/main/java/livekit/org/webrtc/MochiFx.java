/*
 * Converts each WebRTC frame to an ARGB bitmap, gives a downscaled copy to the face tracker, and
 * lets the script draw on the full bitmap using the tracker's current landmarks. It then smooths,
 * colour-filters, mirrors and tints the result into a new bitmap, which is converted back to I420.
 * The static fields hold the JS settings and are read on every frame. The constructor replays the
 * effect, params and sliders into its new script, and command() and statusJson() act on whichever
 * processor was created last. While paused, the input frame is passed through untouched.
 */
package livekit.org.webrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.Base64;

import com.oney.WebRTCModule.videoEffects.VideoFrameProcessor;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/*
 * "mochi" 视频帧处理器：每帧转成 ARGB Bitmap，交给 FaceTracker 跟踪人脸，由 FxScript 画出特效与脸型，
 * 再做磨皮、调色矩阵、色调叠加、镜像和缩略图，输出新的 I420 帧。
 * 静态字段保存 JS 最近一次的设置，新建的处理器会把它们重放进自己的脚本。
 */
public class MochiFx implements VideoFrameProcessor {

    public static volatile String effect = "none";
    public static volatile String paramsJson = "{}";
    public static volatile float intensity = 1f, slim = 0f, eyes = 0f, nose = 0f;
    public static volatile float[] colorMatrix = null;   // 20 个数，Android ColorMatrix 排列
    public static volatile float[] toneOverlay = null;   // r, g, b, a（0..1）
    public static volatile boolean mirror = false, paused = false, wantThumb = false;
    public static volatile String lastThumb = null;      // base64 JPEG

    private static volatile MochiFx live;                // 最近建的处理器，command() 发给它

    private static final int TRACK_SIZE = 256;           // 送去跟踪的小图长边
    private static final int THUMB_SIZE = 160;

    private final FxScript script;
    private final FaceTracker tracker;
    private volatile int frames = 0;
    private volatile String size = "";

    public MochiFx() {
        Context ctx = ContextUtils.getApplicationContext();
        script = new FxScript(ctx.getAssets());
        tracker = new FaceTracker(ctx);
        tracker.warm();
        // These commands use the same queue as command(); process() calls runCommands() before
        // each draw. The effect is quoted with jsStr, but paramsJson is pasted in unquoted as a JS
        // object literal.
        script.commands.add("ARFX.setEffect(" + jsStr(effect) + ");");
        script.commands.add("ARFX.setParams(" + paramsJson + ");");
        script.commands.add("ARFX.setIntensity(" + intensity + ");ARFX.setSlim(" + slim + ");ARFX.setEyes(" + eyes + ");ARFX.setNose(" + nose + ");");
        // This is assigned last, so command() and statusJson() only see a processor whose script
        // and tracker exist; an older processor keeps running but receives no further commands.
        live = this;
    }

    // 排队一条脚本命令，下一帧执行。
    public static void command(String js) {
        MochiFx p = live;
        // With no processor yet, the command is dropped; only the effect, params and four sliders
        // are replayed later from the static fields.
        if (p != null) p.script.commands.add(js);
    }

    // JS 字符串字面量。
    public static String jsStr(String s) {
        return JSONObject.quote(s);
    }

    public static String statusJson() {
        MochiFx p = live;
        JSONObject o = new JSONObject();
        try {
            o.put("effect", effect);
            o.put("processor", p != null);
            if (p != null) {
                // The script is "ready" if ready, otherwise "idle" when its error text is empty
                // and "failed" when it is not.
                o.put("script", p.script.ready() ? "ready" : p.script.error.isEmpty() ? "idle" : "failed");
                o.put("scriptError", p.script.error);
                o.put("tracker", p.tracker.status);
                o.put("trackerError", p.tracker.error);
                o.put("results", p.tracker.seq);
                // A lastAt of 0 means the tracker has never produced a result, which is reported
                // as -1.
                o.put("resultAgeMs", p.tracker.lastAt == 0 ? -1 : SystemClock.uptimeMillis() - p.tracker.lastAt);
                o.put("face", p.tracker.lm != null);
                o.put("frames", p.frames);
                o.put("size", p.size);
            }
        } catch (Exception ignored) {}
        return o.toString();
    }

    @Override
    public VideoFrame process(VideoFrame frame, SurfaceTextureHelper helper) {
        // The same frame is handed back as the output, so retain() adds the reference the caller
        // will release.
        if (paused) { frame.retain(); return frame; }
        // The I420 buffer is released right after conversion because the bitmap holds its own copy
        // of the pixels.
        VideoFrame.I420Buffer in = frame.getBuffer().toI420();
        Bitmap bmp = toBitmap(in);
        in.release();
        int w = bmp.getWidth(), h = bmp.getHeight();

        // For example, 1280x720 becomes 256x144 for the tracker (k = 0.2), while drawing and all
        // later steps stay at full size.
        tracker.submit(fit(bmp, TRACK_SIZE));
        script.runCommands();
        // The script returns the smoothing settings as amount, radius (rounded below) and
        // threshold; null landmarks are passed when no face is held.
        float[] smooth = script.draw(bmp, tracker.lm != null ? tracker.lmJson : null, frame.getRotation());
        smooth(bmp, smooth[0], Math.round(smooth[1]), smooth[2]);

        // A fresh bitmap is needed because the colour matrix and mirror are applied while bmp is
        // drawn into it.
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(out);
        Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
        // The volatile array is read once, so the null check and its use see the same value.
        float[] cm = colorMatrix;
        if (cm != null) p.setColorFilter(new ColorMatrixColorFilter(cm));
        Matrix m = new Matrix();
        // Scaling by -1 and shifting by w maps x to w - x, so with w = 640, column 0 lands at 640.
        if (mirror) { m.setScale(-1f, 1f); m.postTranslate(w, 0); }
        cv.drawBitmap(bmp, m, p);
        float[] tone = toneOverlay;
        // The tint is blended over the whole frame with alpha tone[3]; c255 turns 0.5 into 128.
        if (tone != null) cv.drawColor(Color.argb(c255(tone[3]), c255(tone[0]), c255(tone[1]), c255(tone[2])));

        // The thumbnail is taken from the filtered, mirrored output, once per request, because the
        // flag is cleared after encoding.
        if (wantThumb) {
            ByteArrayOutputStream jpg = new ByteArrayOutputStream();
            fit(out, THUMB_SIZE).compress(Bitmap.CompressFormat.JPEG, 70, jpg);
            lastThumb = Base64.encodeToString(jpg.toByteArray(), Base64.NO_WRAP);
            wantThumb = false;
        }
        frames++;
        size = w + "x" + h;
        // The pixels are never rotated, so the original rotation stays with the frame and is also
        // given to the script.
        return new VideoFrame(toI420(out), frame.getRotation(), frame.getTimestampNs());
    }

    // 缩小副本，长边不超过 longest。
    private static Bitmap fit(Bitmap b, int longest) {
        int w = b.getWidth(), h = b.getHeight();
        // k is capped at 1, so smaller images keep their size but are still copied; Math.max(1,
        // ...) keeps each side at least 1 px.
        float k = Math.min(1f, (float) longest / Math.max(w, h));
        return Bitmap.createScaledBitmap(b, Math.max(1, Math.round(w * k)), Math.max(1, Math.round(h * k)), true);
    }

    private static int c255(float v) {
        return Math.max(0, Math.min(255, Math.round(v * 255f)));
    }

    // 保边磨皮：模糊图与原图差别小于 threshold 的像素按 amount 混入模糊图。
    static void smooth(Bitmap bmp, float amount, int radius, float threshold) {
        // The blur comes from downscaling by radius + 1 and scaling back, so radius 3 on 640x480
        // passes through 160x120.
        if (amount <= 0f || radius < 1) return;
        int w = bmp.getWidth(), h = bmp.getHeight();
        Bitmap down = Bitmap.createScaledBitmap(bmp, Math.max(1, w / (radius + 1)), Math.max(1, h / (radius + 1)), true);
        Bitmap blur = Bitmap.createScaledBitmap(down, w, h, true);
        int[] src = new int[w * h], bl = new int[w * h];
        bmp.getPixels(src, 0, w, 0, 0, w, h);
        blur.getPixels(bl, 0, w, 0, 0, w, h);
        // For example, a threshold of 0.1 gives limit 26; pixels where any channel differs from
        // the blur by that much are treated as edges and kept.
        int limit = Math.round(threshold * 255f);
        float a = Math.min(1f, amount);
        for (int i = 0; i < src.length; i++) {
            int s = src[i], b = bl[i];
            int dr = ((b >> 16) & 255) - ((s >> 16) & 255), dg = ((b >> 8) & 255) - ((s >> 8) & 255), db = (b & 255) - (s & 255);
            if (Math.max(Math.abs(dr), Math.max(Math.abs(dg), Math.abs(db))) >= limit) continue;
            // Each channel moves a fraction a of the way toward the blur, so it stays between the
            // source and blur values, within 0..255.
            src[i] = (s & 0xFF000000) | (((s >> 16) & 255) + Math.round(dr * a)) << 16
                    | (((s >> 8) & 255) + Math.round(dg * a)) << 8 | ((s & 255) + Math.round(db * a));
        }
        bmp.setPixels(src, 0, w, 0, 0, w, h);
    }

    // I420（BT.601 有限范围）转 ARGB。
    static Bitmap toBitmap(VideoFrame.I420Buffer b) {
        int w = b.getWidth(), h = b.getHeight();
        ByteBuffer y = b.getDataY(), u = b.getDataU(), v = b.getDataV();
        int sy = b.getStrideY(), su = b.getStrideU(), sv = b.getStrideV();
        int[] px = new int[w * h];
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                // These are fixed-point BT.601 factors times 256. Y = 16 gives c = 0 (black), and
                // Y = 235 gives (219*298 + 128) >> 8 = 255. Each chroma sample covers a 2x2 block.
                int c = ((y.get(j * sy + i) & 255) - 16) * 298;
                int d = (u.get((j / 2) * su + i / 2) & 255) - 128;
                int e = (v.get((j / 2) * sv + i / 2) & 255) - 128;
                px[j * w + i] = 0xFF000000 | clamp((c + 409 * e + 128) >> 8) << 16
                        | clamp((c - 100 * d - 208 * e + 128) >> 8) << 8 | clamp((c + 516 * d + 128) >> 8);
            }
        }
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.setPixels(px, 0, w, 0, 0, w, h);
        return bmp;
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : v > 255 ? 255 : v;
    }

    // ARGB 转 I420，色度取 2x2 平均；用 direct 缓冲包装（allocate 需要 WebRTC 的 native 库）。
    static JavaI420Buffer toI420(Bitmap bmp) {
        // Chroma sizes round up, so a width of 641 gets 321 chroma columns.
        int w = bmp.getWidth(), h = bmp.getHeight(), cw = (w + 1) / 2, ch = (h + 1) / 2;
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        ByteBuffer y = ByteBuffer.allocateDirect(w * h), u = ByteBuffer.allocateDirect(cw * ch), v = ByteBuffer.allocateDirect(cw * ch);
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                int c = px[j * w + i], r = (c >> 16) & 255, g = (c >> 8) & 255, b = c & 255;
                // White (255, 255, 255) gives (220*255 + 128) >> 8 = 219, plus 16 = 235, the top
                // of the limited range.
                y.put(j * w + i, (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
            }
        }
        for (int j = 0; j < ch; j++) {
            for (int i = 0; i < cw; i++) {
                int r = 0, g = 0, b = 0, n = 0;
                // The bounds checks clip blocks at odd right or bottom edges, where n becomes 1 or
                // 2 instead of 4.
                for (int dj = 0; dj < 2 && j * 2 + dj < h; dj++) {
                    for (int di = 0; di < 2 && i * 2 + di < w; di++) {
                        int c = px[(j * 2 + dj) * w + i * 2 + di];
                        r += (c >> 16) & 255; g += (c >> 8) & 255; b += c & 255; n++;
                    }
                }
                r /= n; g /= n; b /= n;
                u.put(j * cw + i, (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128));
                v.put(j * cw + i, (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128));
            }
        }
        // The strides equal the plane widths, and with a null release callback the direct buffers
        // are left to garbage collection.
        return JavaI420Buffer.wrap(w, h, y, w, u, cw, v, cw, null);
    }
}
