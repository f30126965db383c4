package livekit.org.webrtc;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Log;

import com.whl.quickjs.android.QuickJSLoader;
import com.whl.quickjs.wrapper.JSFunction;
import com.whl.quickjs.wrapper.JSObject;
import com.whl.quickjs.wrapper.QuickJSContext;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The Android half of the face-filter engine. Owns a QuickJSContext plus
 * a Canvas2D surface and exposes:
 *
 *  - ensure()          - create the context, load arfx-app.js once
 *  - runCommands()     - drain pending commands into the script
 *  - draw(src, ...)    - paint the current effect into `src` in place
 */
public class FxScript {

  private static final String TAG = "MochiFx";

  // QuickJSLoader.init() is only run once per process.
  private static boolean loaderReady;

  private final AssetManager assets;
  private QuickJSContext js;
  private Canvas2D canvas;

  private JSFunction frameFn, smoothFn, cmdFn;

  private boolean failed = false;
  public String error = "";

  public final ConcurrentLinkedQueue<String> commands = new ConcurrentLinkedQueue<>();

  public FxScript(AssetManager assets) { this.assets = assets; }

  public boolean ready() { return js != null && !failed; }

  public boolean ensure() {
    if (js != null) return true;
    if (failed) return false;
    try {
      if (!loaderReady) {
        QuickJSLoader.init();
        loaderReady = true;
      }
      canvas = new Canvas2D(assets);
      js = QuickJSContext.create();
      js.setMaxStackSize(256 * 1024);

      JSObject g = js.getGlobalObject();
      JSObject n = js.createNewJSObject();

      // Native bridges. Each takes JS `args` and returns a host value.
      n.setProperty("exec", args -> { canvas.exec(String.valueOf(args[0])); return ""; });
      n.setProperty("getImageData", args -> canvas.getImageData(
          num(args[0]), num(args[1]), num(args[2]), num(args[3]), num(args[4])));
      n.setProperty("loadImage", args -> canvas.loadImage(String.valueOf(args[0])));
      n.setProperty("now", args -> SystemClock.elapsedRealtimeNanos() / 1e6);
      n.setProperty("log", args -> { Log.w(TAG, String.valueOf(args[0])); return ""; });

      g.setProperty("__native", n);
      n.release();
      js.evaluate(readAsset("fx/arfx-app.js"), "arfx-app.js");

      frameFn = g.getJSFunction("__frame");
      smoothFn = g.getJSFunction("__smoothInfo");
      cmdFn = g.getJSFunction("__cmd");
      g.release();
      return true;
    } catch (Throwable t) {
      failed = true;
      error = String.valueOf(t.getMessage());
      Log.e(TAG, "face filter engine failed to start", t);
      return false;
    }
  }

  /** Drain queued commands, passing each to the script's __cmd. */
  public void runCommands() {
    if (!ensure()) { commands.clear(); return; }
    String cmd;
    while ((cmd = commands.poll()) != null) {
      try { cmdFn.call(cmd); } catch (Throwable t) { Log.w(TAG, "cmd failed: " + cmd, t); }
    }
  }

  /**
   * Paint the current effect into `bitmap` in place. `geometry` is passed to
   * the script as is, or "~" when null. Returns the three values reported by
   * the script's __smoothInfo, or the defaults if unavailable.
   */
  public float[] draw(Bitmap bitmap, String geometry, int rotation) {
    float[] smooth = new float[]{0f, 0f, 0.1f};
    if (!ensure()) return smooth;
    try {
      canvas.bindMain(bitmap);
      canvas.reset();
      Object script = frameFn.call(
          bitmap.getWidth(), bitmap.getHeight(),
          geometry == null ? "~" : geometry, rotation);
      if (script != null) canvas.exec(String.valueOf(script));

      Object s = smoothFn.call();
      if (s != null) {
        String[] parts = String.valueOf(s).split(",");
        smooth[0] = Float.parseFloat(parts[0]);
        smooth[1] = Float.parseFloat(parts[1]);
        smooth[2] = Float.parseFloat(parts[2]);
      }
    } catch (Throwable t) {
      Log.w(TAG, "frame failed", t);
    }
    return smooth;
  }

  public void close() {
    // Release the cached functions before destroying the context.
    try {
      if (frameFn != null) frameFn.release();
      if (smoothFn != null) smoothFn.release();
      if (cmdFn != null) cmdFn.release();
    } catch (Throwable ignored) {}
    try { if (js != null) js.destroy(); } catch (Throwable ignored) {}
    js = null;
  }

  private static int num(Object o) {
    return o instanceof Number ? ((Number) o).intValue() : 0;
  }

  private String readAsset(String path) throws Exception {
    try (InputStream in = assets.open(path);
         ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] buf = new byte[65536];
      int count;
      while ((count = in.read(buf)) > 0) out.write(buf, 0, count);
      return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
  }
}
