/*
 * Runs batches of JSON drawing ops against Android bitmaps, one surface per integer canvas id,
 * each holding a bitmap, a Canvas, the current State, a save stack and a path. Path ops map their
 * points into device space as they arrive, so fill, stroke and clip draw under an identity matrix,
 * while rect fills, text and images draw under the canvas matrix. Gradients are registered by
 * "grad" and "stop" ops, turned into shaders only when first used, and dropped by reset. Asset
 * images get integer ids that "img" ops use, and getImageData reads pixels back as RGBA bytes. A
 * surface needs a bitmap from bindMain or a "size" op before its drawing ops have any effect.
 */
package livekit.org.webrtc;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlendMode;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;

import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

/**
 * Bitmap backend for a 2D canvas API, drawn with android.graphics.Canvas.
 * Canvas ids are integers; 0 is the visible surface.
 */
public class Canvas2D {
  /**
   * Source of the files opened by loadImage.
   */
  private final AssetManager assets;
  /**
   * Keyed by canvas id; surf() creates entries on demand, and entry 0 is the visible surface.
   */
  private final Map<Integer, Surf> surfs = new HashMap<>();
  /**
   * Gradient id to gradient, filled by "grad" and "stop" ops and emptied by reset.
   */
  private final Map<Integer, Grad> grads = new HashMap<>();
  /**
   * Loaded bitmaps by image id; imageIds maps the normalized asset key to that id, so a repeated
   * load returns the cached bitmap.
   */
  private final Map<Integer, Bitmap> images = new HashMap<>();
  private final Map<String, Integer> imageIds = new HashMap<>();
  /**
   * Starts at 1 so that id 0 can mean failure in the "0,0,0" reply.
   */
  private int nextImage = 1;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

  public Canvas2D(AssetManager assets) { this.assets = assets; }

  /** Bind the visible (main) surface to bitmap b. */
  public void bindMain(Bitmap b) { surf(0).bind(b); }

  /** Clear per-frame gradient registry (gradient ids are reused each frame). */
  public void reset() { grads.clear(); }

  /**
   * Normalizes the URL by dropping any query, any leading slashes and an "img/" prefix, so
   * "/img/a.png?v=2" becomes "a.png". Returns "id,width,height".
   */
  public String loadImage(String url) {
    String key = url.replaceAll("\\?.*$", "").replaceAll("^/+", "");
    // Assets are keyed without the img/ prefix.
    if (key.startsWith("img/")) key = key.substring(4);
    Integer existing = imageIds.get(key);
    if (existing != null) {
      Bitmap b = images.get(existing);
      return existing + "," + b.getWidth() + "," + b.getHeight();
    }
    // Failed loads are not cached, so the same key is tried again on the next call.
    try (InputStream in = assets.open(key)) {
      Bitmap b = BitmapFactory.decodeStream(in);
      // BitmapFactory returns null for data it cannot decode.
      if (b == null) return "0,0,0";
      int id = nextImage++;
      images.put(id, b);
      imageIds.put(key, id);
      return id + "," + b.getWidth() + "," + b.getHeight();
    } catch (Exception e) {
      return "0,0,0";
    }
  }

  /** Read a rect of canvas pixels, returned as a copied RGBA byte array. */
  public byte[] getImageData(int id, int sx, int sy, int sw, int sh) {
    // Looked up without creating, so an unknown id just yields zeros.
    Surf s = surfs.get(id);
    // The output always has sw*sh*4 bytes, or none if that product is negative. Pixels outside the
    // bitmap stay zero, which is transparent black.
    int len = Math.max(0, sw * sh * 4);
    byte[] out = new byte[len];
    if (s == null || s.bmp == null || sw <= 0 || sh <= 0) return out;
    int[] pix = new int[sw * sh];
    int bw = s.bmp.getWidth(), bh = s.bmp.getHeight();
    // Intersects the request with the bitmap. For a 100-wide bitmap with sx=-10 and sw=30, x0=0
    // and x1=20, so 20 columns are copied into request columns 10 to 29.
    int x0 = Math.max(0, sx), y0 = Math.max(0, sy);
    int x1 = Math.min(bw, sx + sw), y1 = Math.min(bh, sy + sh);
    if (x1 > x0 && y1 > y0) {
      int cw = x1 - x0, ch = y1 - y0;
      int[] row = new int[cw * ch];
      s.bmp.getPixels(row, 0, cw, x0, y0, cw, ch);
      for (int y = 0; y < ch; y++)
        for (int x = 0; x < cw; x++)
          pix[(y + y0 - sy) * sw + (x + x0 - sx)] = row[y * cw + x];
    }
    // Reorders Android's packed ARGB int into R,G,B,A bytes; the unsigned shift keeps alpha from
    // sign-extending.
    for (int i = 0; i < pix.length; i++) {
      int c = pix[i];
      out[i * 4] = (byte) ((c >> 16) & 255);
      out[i * 4 + 1] = (byte) ((c >> 8) & 255);
      out[i * 4 + 2] = (byte) (c & 255);
      out[i * 4 + 3] = (byte) ((c >>> 24) & 255);
    }
    return out;
  }

  /** Execute a JSON array of ops: [[op,cid,...],...]. */
  public void exec(String json) {
    JSONArray ops;
    // A malformed batch is dropped whole.
    try { ops = new JSONArray(json); } catch (Exception e) { return; }
    for (int i = 0; i < ops.length(); i++) {
      JSONArray o = ops.optJSONArray(i);
      if (o == null) continue;
      // A failing op is swallowed so the rest of the batch still runs.
      try { run(o); } catch (Throwable ignored) {}
    }
  }

  /**
   * New surfaces have no bitmap or Canvas, so the ops that need one skip until "size" or bindMain.
   */
  private Surf surf(int id) {
    Surf s = surfs.get(id);
    if (s == null) { s = new Surf(); surfs.put(id, s); }
    return s;
  }

  private void run(JSONArray a) {
    String op = a.optString(0);
    // "grad" and "stop" are handled before the surface lookup because their argument 1 is a
    // gradient id, not a canvas id.
    if (op.equals("grad")) {
      Grad g = new Grad();
      // Type "r" gives a radial gradient with two circles; anything else is linear with two
      // points.
      g.radial = a.optString(2).equals("r");
      if (g.radial) {
        g.x0 = f(a, 3); g.y0 = f(a, 4); g.r0 = f(a, 5);
        g.x1 = f(a, 6); g.y1 = f(a, 7); g.r1 = f(a, 8);
      } else {
        g.x0 = f(a, 3); g.y0 = f(a, 4); g.x1 = f(a, 5); g.y1 = f(a, 6);
      }
      // Reusing an id replaces the earlier gradient and its stops.
      grads.put(a.optInt(1), g);
      return;
    }
    if (op.equals("stop")) {
      Grad g = grads.get(a.optInt(1));
      // The ARGB color is packed into a float's bits so each stop fits in one float[] {offset,
      // color}; shaderFor reads the bits back.
      if (g != null) g.stops.add(new float[]{f(a, 2), Float.intBitsToFloat(parseColor(a.optString(3)))});
      // Drops the cached shader so the next use rebuilds it with the new stop.
      if (g != null) g.shader = null;
      return;
    }

    int cid = a.optInt(1);
    Surf s = surf(cid);
    // Captured before the switch; "size" and "restore" replace s.st and then leave at once, so
    // this stale reference is never used after them.
    State st = s.st;

    switch (op) {
      case "size": {
        // Sizes below 1 are raised to 1.
        int w = Math.max(1, a.optInt(2)), h = Math.max(1, a.optInt(3));
        // Setting the size clears the canvas; a same-sized bitmap is reused except for the main surface.
        if (s.bmp == null || s.bmp.getWidth() != w || s.bmp.getHeight() != h || s == surfs.get(0)) {
          s.bind(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
        } else {
          // Clears the same things bind() does, but keeps the bitmap.
          s.bmp.eraseColor(Color.TRANSPARENT);
          s.cv = new Canvas(s.bmp);
          s.st = new State();
          s.stack.clear();
          s.path.reset();
          s.hasPt = false;
        }
        break;
      }
      case "save":
        // The state is deep-copied, and the Canvas is saved as well so that clips are undone by
        // the matching restore.
        s.stack.push(st.copy());
        if (s.cv != null) s.cv.save();
        break;
      case "restore":
        if (!s.stack.isEmpty()) {
          s.st = s.stack.pop();
          // Canvas starts with a save count of 1 and throws if restored past it, so restore only
          // runs when a save was actually made.
          if (s.cv != null && s.cv.getSaveCount() > 1) s.cv.restore();
        }
        break;
      // Pre-multiplying applies the new transform in user space before the existing one. Path
      // points already added do not move.
      case "translate": st.m.preTranslate(f(a, 2), f(a, 3)); sync(s); break;
      case "scale": st.m.preScale(f(a, 2), f(a, 3)); sync(s); break;
      // The angle arrives in radians, but Matrix takes degrees.
      case "rotate": st.m.preRotate((float) Math.toDegrees(a.optDouble(2))); sync(s); break;
      case "setTransform": {
        Matrix nm = new Matrix();
        // Arguments a,b,c,d,e,f are laid out row by row as [a c e; b d f; 0 0 1].
        nm.setValues(new float[]{f(a,2),f(a,4),f(a,6), f(a,3),f(a,5),f(a,7), 0,0,1});
        st.m.set(nm); sync(s); break;
      }

      // A nonzero gradient id in argument 3 selects that gradient and leaves the color unchanged;
      // zero parses argument 2 as a CSS color.
      case "fillStyle": st.fillGrad = a.optInt(3, 0);
                        if (st.fillGrad == 0) st.fillColor = parseColor(a.optString(2)); break;
      case "strokeStyle": st.strokeGrad = a.optInt(3, 0);
                          if (st.strokeGrad == 0) st.strokeColor = parseColor(a.optString(2)); break;
      case "globalAlpha": st.alpha = Math.max(0f, Math.min(1f, f(a, 2))); break;
      case "comp": st.comp = a.optString(2); break;
      // Each filter op replaces both the blur and the color matrix.
      case "filter": parseFilter(st, a.optString(2)); break;

      case "lineWidth": st.lineWidth = f(a, 2); break;
      case "lineCap": { String c = a.optString(2);
                        // Unknown values fall back to BUTT, and below to MITER.
                        st.cap = c.equals("round") ? Paint.Cap.ROUND : c.equals("square") ? Paint.Cap.SQUARE : Paint.Cap.BUTT; break; }
      case "lineJoin": { String j = a.optString(2);
                         st.join = j.equals("round") ? Paint.Join.ROUND : j.equals("bevel") ? Paint.Join.BEVEL : Paint.Join.MITER; break; }
      case "font": parseFont(st, a.optString(2)); break;
      case "textAlign": st.align = a.optString(2); break;
      case "textBaseline": st.baseline = a.optString(2); break;
      case "shadowBlur": st.shadowBlur = f(a, 2); break;
      case "shadowColor": st.shadowColor = parseColor(a.optString(2)); break;

      case "clearRect": case "fillRect": {
        if (s.cv == null) break;
        // Built from x, y, w, h and drawn under the canvas matrix, unlike path ops.
        RectF r = new RectF(f(a, 2), f(a, 3), f(a, 2) + f(a, 4), f(a, 3) + f(a, 5));
        if (op.equals("clearRect")) {
          Paint cp = new Paint();
          // CLEAR zeroes the pixels regardless of fill style, alpha or compositing; only the clip
          // limits it.
          cp.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
          s.cv.drawRect(r, cp);
        } else {
          Paint fp = paintFor(st, true);
          if (st.fillGrad != 0) {
            // The rect is drawn under the canvas matrix, so the gradient needs no local matrix.
            Shader sh = shaderFor(st.fillGrad);
            // Shaders are cached per gradient, and drawDevicePath may have left the state matrix
            // on this one, so it is reset to identity here.
            if (sh != null) { sh.setLocalMatrix(new Matrix()); fp.setShader(sh); }
          }
          s.cv.drawRect(r, fp);
        }
        break;
      }
      case "beginPath": s.path.reset(); s.hasPt = false; break;
      case "closePath": s.path.close(); break;
      // Points are mapped into device space when added. px and py record the last point.
      case "moveTo": { float[] p = map(st, f(a, 2), f(a, 3));
                       s.path.moveTo(p[0], p[1]); s.px = p[0]; s.py = p[1]; s.hasPt = true; break; }
      case "lineTo": { float[] p = map(st, f(a, 2), f(a, 3));
                       // lineTo with no current point starts the subpath instead, as moveTo would.
                       if (!s.hasPt) s.path.moveTo(p[0], p[1]); else s.path.lineTo(p[0], p[1]);
                       s.px = p[0]; s.py = p[1]; s.hasPt = true; break; }
      case "quad": { float[] c = map(st, f(a, 2), f(a, 3)), p = map(st, f(a, 4), f(a, 5));
                     // With no current point, the curve starts at its first control point.
                     if (!s.hasPt) s.path.moveTo(c[0], c[1]);
                     s.path.quadTo(c[0], c[1], p[0], p[1]); s.px = p[0]; s.py = p[1]; s.hasPt = true; break; }
      case "bezier": { float[] c1 = map(st, f(a, 2), f(a, 3)), c2 = map(st, f(a, 4), f(a, 5)), p = map(st, f(a, 6), f(a, 7));
                       if (!s.hasPt) s.path.moveTo(c1[0], c1[1]);
                       s.path.cubicTo(c1[0], c1[1], c2[0], c2[1], p[0], p[1]); s.px = p[0]; s.py = p[1]; s.hasPt = true; break; }
      case "rect": {
        float rx = f(a,2), ry = f(a,3), rw = f(a,4), rh = f(a,5);
        // Each corner is mapped separately so that rotation or skew gives the right quadrilateral.
        // The subpath is closed, and the first corner becomes the current point.
        float[] p0 = map(st, rx, ry), p1 = map(st, rx+rw, ry), p2 = map(st, rx+rw, ry+rh), p3 = map(st, rx, ry+rh);
        s.path.moveTo(p0[0],p0[1]); s.path.lineTo(p1[0],p1[1]); s.path.lineTo(p2[0],p2[1]); s.path.lineTo(p3[0],p3[1]);
        s.path.close(); s.px = p0[0]; s.py = p0[1]; s.hasPt = true; break;
      }
      case "arc":
        // An arc is an ellipse with equal radii and no rotation; the arguments are x, y, r, start,
        // end and ccw.
        ellipse(s, st, f(a,2), f(a,3), f(a,4), f(a,4), 0, a.optDouble(5), a.optDouble(6), a.optBoolean(7));
        break;
      case "ellipse":
        ellipse(s, st, f(a,2), f(a,3), f(a,4), f(a,5), a.optDouble(6), a.optDouble(7), a.optDouble(8), a.optBoolean(9));
        break;

      case "fill":
        if (s.cv == null) break;
        // The fill rule is chosen on each fill; anything other than "evenodd" uses nonzero
        // winding.
        s.path.setFillType("evenodd".equals(a.optString(2)) ? Path.FillType.EVEN_ODD : Path.FillType.WINDING);
        drawDevicePath(s, st, paintFor(st, true)); break;
      case "stroke":
        if (s.cv == null) break;
        // The path is already in device space, so the line width is scaled by the matrix's area
        // scale; a non-uniform scale gives one averaged width.
        Paint sp = paintFor(st, false); sp.setStrokeWidth(st.lineWidth * scaleOf(st.m)); drawDevicePath(s, st, sp); break;
      case "clip":
        if (s.cv == null) break;
        // The device-space path is clipped under identity, and then the state matrix is put back.
        // Only a "restore" op undoes the clip.
        s.cv.setMatrix(null); s.cv.clipPath(s.path); s.cv.setMatrix(st.m); break;

      case "img": drawImage(s, st, a); break;

      case "text": {
        if (s.cv == null) break;
        Paint tp = paintFor(st, true);
        // Only bold versus the default typeface is chosen; the font family is not used.
        tp.setTextSize(st.fontPx); tp.setTypeface(st.bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        tp.setTextAlign(st.align.equals("center") ? Paint.Align.CENTER
            : (st.align.equals("right") || st.align.equals("end")) ? Paint.Align.RIGHT : Paint.Align.LEFT);
        Paint.FontMetrics fm = tp.getFontMetrics();
        // Arguments are text, x, y. FontMetrics.ascent is negative, so subtracting it moves a
        // "top" baseline below y.
        float baseline = f(a, 4);
        switch (st.baseline) {
          case "top": case "hanging": baseline -= fm.ascent; break;
          case "middle": baseline -= (fm.ascent + fm.descent) / 2f; break;
          case "bottom": case "ideographic": baseline -= fm.descent; break;
          default: break; // alphabetic
        }
        s.cv.drawText(a.optString(2), f(a, 3), baseline, tp);
        break;
      }
      default: break;
    }
  }

  // ---- helpers ----
  private static float f(JSONArray a, int i) { return (float) a.optDouble(i, 0); }

  private void sync(Surf s) { if (s.cv != null) s.cv.setMatrix(s.st.m); }

  private static float[] map(State st, float x, float y) {
    float[] p = {x, y}; st.m.mapPoints(p); return p;
  }

  /**
   * Square root of the absolute determinant of the 2x2 part. scale(2,3) gives sqrt(6), about
   * 2.449; a rotation gives 1.
   */
  private static float scaleOf(Matrix m) {
    float[] v = new float[9]; m.getValues(v);
    return (float) Math.sqrt(Math.abs(v[0] * v[4] - v[1] * v[3]));
  }

  /**
   * Approximates an elliptical arc with a polyline whose points are mapped to device space.
   */
  private void ellipse(Surf s, State st, float cx, float cy, float rx, float ry,
                       double rot, double start, double end, boolean ccw) {
    double d = end - start;
    double tau = Math.PI * 2;
    // A clockwise sweep is wrapped into [0, 2π]. For start=3π/2 and end=π/2, d=-π wraps to π. A
    // counterclockwise sweep is wrapped negative, and a gap of at least 2π gives a full circle.
    if (!ccw) { if (d < 0) d = (d % tau) + tau; if (d >= tau) d = tau; }
    else { if (d > 0) d = (d % tau) - tau; if (start - end >= tau) d = -tau; }
    float scale = Math.max(rx, ry) * scaleOf(st.m);
    // The segment count grows with sweep and on-screen radius and is clamped to 8..96. A full
    // circle of radius 10 under identity gets 20 steps.
    int steps = Math.max(8, Math.min(96, (int) (Math.abs(d) * Math.max(4, scale) / 3)));
    double cr = Math.cos(rot), sr = Math.sin(rot);
    for (int i = 0; i <= steps; i++) {
      double ang = start + d * i / steps;
      double x = rx * Math.cos(ang), y = ry * Math.sin(ang);
      float wx = (float) (cx + x * cr - y * sr);
      float wy = (float) (cy + x * sr + y * cr);
      float[] p = map(st, wx, wy);
      // The first point joins any existing current point with a line, and otherwise starts a new
      // subpath.
      if (i == 0) { if (s.hasPt) s.path.lineTo(p[0], p[1]); else s.path.moveTo(p[0], p[1]); }
      else s.path.lineTo(p[0], p[1]);
      s.px = p[0]; s.py = p[1]; s.hasPt = true;
    }
  }

  /** Draw the already-transformed path under an identity matrix; the shader gets the
   *  context matrix as its local matrix instead. */
  private void drawDevicePath(Surf s, State st, Paint p) {
    // A gradient's coordinates are in user space, so the state matrix becomes its local matrix to
    // match the device-space path. save/restore then puts the canvas matrix back and keeps any
    // clip.
    Shader sh = p.getShader(); if (sh != null) sh.setLocalMatrix(st.m);
    s.cv.save(); s.cv.setMatrix(null); s.cv.drawPath(s.path, p); s.cv.restore();
  }

  private Paint paintFor(State st, boolean fill) {
    // A fresh Paint is built for each op, so no setting carries over between ops.
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    p.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE);
    int gid = fill ? st.fillGrad : st.strokeGrad;
    if (gid != 0) {
      Shader sh = shaderFor(gid); if (sh != null) p.setShader(sh);
      // Shaders ignore the paint color, so globalAlpha is applied as the paint alpha.
      p.setAlpha(Math.round(st.alpha * 255));
    } else {
      int c = fill ? st.fillColor : st.strokeColor;
      p.setColor(c);
      // The color's own alpha is multiplied by globalAlpha: an alpha of 128 with globalAlpha 0.5
      // gives 64.
      p.setAlpha(Math.round(Color.alpha(c) * st.alpha));
    }
    p.setStrokeCap(st.cap); p.setStrokeJoin(st.join);
    applyComp(p, st.comp);
    // A CSS blur above 0.3 becomes a mask blur scaled by 1.7 and the matrix scale, with a floor of
    // 0.5; blur(2px) under identity gives 3.4.
    if (st.blur > 0.3f)
      p.setMaskFilter(new BlurMaskFilter(Math.max(0.5f, st.blur * 1.7f * scaleOf(st.m)), BlurMaskFilter.Blur.NORMAL));
    // A shadow is only set when it has blur and a visible color. It has no offset, and its radius
    // is half of shadowBlur.
    if (st.shadowBlur > 0 && Color.alpha(st.shadowColor) > 0)
      p.setShadowLayer(Math.max(0.5f, st.shadowBlur / 2f), 0, 0, st.shadowColor);
    return p;
  }

  private Shader shaderFor(int gid) {
    Grad g = grads.get(gid);
    // Returns null for an unknown gradient or one with no stops; otherwise the built shader is
    // cached until a new stop arrives.
    if (g == null || g.stops.isEmpty()) return null;
    if (g.shader == null) {
      // Stops may arrive unsorted; Android needs them in increasing offset order.
      ArrayList<float[]> sorted = new ArrayList<>(g.stops);
      sorted.sort((a, b) -> Float.compare(a[0], b[0]));
      // Android gradients need at least two colors, so a single stop is repeated. One stop at 0.3
      // gives colors [c, c] with offsets [0.3, 1].
      int n = Math.max(2, sorted.size());
      int[] colors = new int[n];
      float[] stops = new float[n];
      for (int i = 0; i < n; i++) {
        float[] stop = sorted.get(Math.min(i, sorted.size() - 1));
        // The color is stored as the float's raw bits.
        colors[i] = Float.floatToRawIntBits(stop[1]);
        // Offsets are clamped to [0, 1].
        stops[i] = Math.max(0f, Math.min(1f, stop[0]));
      }
      if (sorted.size() == 1) stops[1] = 1f;
      if (g.radial) {
        // Android's radial gradient has no inner radius; squeeze the stops into [r0/r1, 1] instead.
        float finalRadius = Math.max(0.01f, g.r1);
        // With r0=20 and r1=100, inner is 0.2, so offsets 0, 0.5 and 1 become 0.2, 0.6 and 1. The
        // center is the outer circle's x1,y1.
        float inner = g.r0 / finalRadius;
        if (inner > 0.001f) {
          for (int i = 0; i < n; i++) stops[i] = stops[i] * (1f - inner) + inner;
        }
        g.shader = new RadialGradient(g.x1, g.y1, finalRadius, colors, stops, Shader.TileMode.CLAMP);
      } else {
        g.shader = new LinearGradient(g.x0, g.y0, g.x1, g.y1, colors, stops, Shader.TileMode.CLAMP);
      }
    }
    return g.shader;
  }

  private static void applyComp(Paint p, String comp) {
    // API 29 and later use BlendMode, and older versions use PorterDuff. Names not listed,
    // including "source-over", keep the default mode.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      BlendMode m = null;
      switch (comp) {
        case "lighter": m = BlendMode.PLUS; break;
        case "lighten": m = BlendMode.LIGHTEN; break;
        case "darken": m = BlendMode.DARKEN; break;
        case "screen": m = BlendMode.SCREEN; break;
        case "multiply": m = BlendMode.MULTIPLY; break;
        case "overlay": m = BlendMode.OVERLAY; break;
        case "hard-light": m = BlendMode.HARD_LIGHT; break;
        case "soft-light": m = BlendMode.SOFT_LIGHT; break;
        case "color": m = BlendMode.COLOR; break;
        case "hue": m = BlendMode.HUE; break;
        case "saturation": m = BlendMode.SATURATION; break;
        case "luminosity": m = BlendMode.LUMINOSITY; break;
        case "destination-in": m = BlendMode.DST_IN; break;
        case "destination-out": m = BlendMode.DST_OUT; break;
        case "source-atop": m = BlendMode.SRC_ATOP; break;
        default: break;
      }
      if (m != null) p.setBlendMode(m);
    } else {
      PorterDuff.Mode pm = null;
      switch (comp) {
        case "lighter": pm = PorterDuff.Mode.ADD; break;
        case "lighten": pm = PorterDuff.Mode.LIGHTEN; break;
        case "darken": pm = PorterDuff.Mode.DARKEN; break;
        case "screen": pm = PorterDuff.Mode.SCREEN; break;
        case "multiply": pm = PorterDuff.Mode.MULTIPLY; break;
        case "overlay": pm = PorterDuff.Mode.OVERLAY; break;
        // Before API 29 both light modes fall back to OVERLAY, and color, hue, saturation and
        // luminosity are not mapped.
        case "hard-light": case "soft-light": pm = PorterDuff.Mode.OVERLAY; break;
        case "destination-in": pm = PorterDuff.Mode.DST_IN; break;
        case "destination-out": pm = PorterDuff.Mode.DST_OUT; break;
        case "source-atop": pm = PorterDuff.Mode.SRC_ATOP; break;
        default: break;
      }
      if (pm != null) p.setXfermode(new PorterDuffXfermode(pm));
    }
  }

  private void drawImage(Surf s, State st, JSONArray a) {
    if (s.cv == null) return;
    String key = a.optString(2);
    Bitmap bmp = null;
    // "c:<id>" draws another surface's bitmap and "i:<id>" a loaded image. A bad id throws, and
    // exec's catch swallows it.
    if (key.startsWith("c:")) { Surf o = surfs.get(Integer.parseInt(key.substring(2))); if (o != null) bmp = o.bmp; }
    else if (key.startsWith("i:")) { bmp = images.get(Integer.parseInt(key.substring(2))); }
    if (bmp == null) return;
    if (bmp == s.bmp) bmp = bmp.copy(Bitmap.Config.ARGB_8888, false);   // can't self-draw

    // len counts the arguments after the key: 8 gives source and destination rects, 4 gives a
    // destination rect, and fewer draws at natural size at x, y.
    Rect src; RectF dst; int len = a.length() - 3;
    if (len >= 8) {   // drawImage(img, sx,sy,swidth,sheight, dx,dy,dwidth,dheight)
      src = new Rect(Math.round(f(a, 3)), Math.round(f(a, 4)),
                     Math.round(f(a, 3) + f(a, 5)), Math.round(f(a, 4) + f(a, 6)));
      dst = new RectF(f(a, 7), f(a, 8), f(a, 7) + f(a, 9), f(a, 8) + f(a, 10));
    } else if (len >= 4) {
      src = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
      dst = new RectF(f(a, 3), f(a, 4), f(a, 3) + f(a, 5), f(a, 4) + f(a, 6));
    } else {
      src = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
      dst = new RectF(f(a, 3), f(a, 4), f(a, 3) + bmp.getWidth(), f(a, 4) + bmp.getHeight());
    }

    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    // Images use only globalAlpha, compositing and the filters, not the fill style.
    p.setAlpha(Math.round(st.alpha * 255));
    applyComp(p, st.comp);
    if (st.cm != null) p.setColorFilter(new ColorMatrixColorFilter(st.cm));
    if (st.blur > 0.3f) {
      // The source rect is cropped with its origin clamped inside the bitmap and its size clamped
      // to at least one pixel.
      Bitmap src0 = Bitmap.createBitmap(bmp, clampX(src.left, bmp), clampY(src.top, bmp),
          Math.max(1, Math.min(src.width(), bmp.getWidth() - clampX(src.left, bmp))),
          Math.max(1, Math.min(src.height(), bmp.getHeight() - clampY(src.top, bmp))));
      // Converts the blur radius into source pixels. A blur of 6 under identity, with a 200-wide
      // source drawn 100 wide, gives 12.
      float radius = st.blur * scaleOf(st.m) * (src0.getWidth() / Math.max(1f, dst.width()));
      // Downscales so the box radius stays small. Radius 12 gives scale 8, a 25-pixel-wide bitmap
      // and a box radius of 2; stretching to dst then smooths the result.
      int scale = Math.max(1, Math.round(radius / 1.5f));
      Bitmap small = Bitmap.createScaledBitmap(src0, Math.max(1, src0.getWidth() / scale),
          Math.max(1, src0.getHeight() / scale), true);
      small = boxBlur(small, Math.max(1, Math.round(radius / scale)));
      s.cv.drawBitmap(small, new Rect(0, 0, small.getWidth(), small.getHeight()), dst, p);
    } else {
      s.cv.drawBitmap(bmp, src, dst, p);
    }
  }

  /**
   * Keeps an index within the bitmap so createBitmap gets a valid origin.
   */
  private static int clampX(int x, Bitmap b) { return Math.max(0, Math.min(b.getWidth() - 1, x)); }
  private static int clampY(int y, Bitmap b) { return Math.max(0, Math.min(b.getHeight() - 1, y)); }

  /** Two-pass separable box blur on ARGB pixels. */
  private static Bitmap boxBlur(Bitmap in, int r) {
    // A running-sum box blur: the horizontal pass reads pix and writes tmp, and the vertical pass
    // writes back into pix. Each channel of each output pixel is the mean of 2r+1 samples, with
    // clamped indices repeating the edge pixels.
    int w = in.getWidth(), h = in.getHeight();
    int[] pix = new int[w * h], tmp = new int[w * h];
    in.getPixels(pix, 0, w, 0, 0, w, h);
    for (int pass = 0; pass < 2; pass++) {
      int[] src = pass == 0 ? pix : tmp, dst = pass == 0 ? tmp : pix;
      for (int line = 0, lines = (pass == 0) ? h : w; line < lines; line++) {
        long ra = 0, rr = 0, rg = 0, rb = 0;
        // Primes the window for position 0; indices below 0 clamp to the first pixel.
        for (int i = -r; i <= r; i++) {
          int c = src[idx(Math.max(0, Math.min((pass == 0 ? w : h) - 1, i)), line, pass == 0, w)];
          ra += c >>> 24; rr += (c >> 16) & 255; rg += (c >> 8) & 255; rb += c & 255;
        }
        int div = r * 2 + 1;
        for (int i = 0, n = (pass == 0) ? w : h; i < n; i++) {
          dst[idx(i, line, pass == 0, w)] = ((int) (ra / div) << 24) | ((int) (rr / div) << 16)
              | ((int) (rg / div) << 8) | (int) (rb / div);
          // Slides the window by adding the sample at i+r+1 and removing the one at i-r, so the
          // cost does not depend on r.
          int adds = src[idx(Math.min(n - 1, i + r + 1), line, pass == 0, w)];
          int subt = src[idx(Math.max(0, i - r), line, pass == 0, w)];
          ra += (adds >>> 24) - (subt >>> 24); rr += ((adds >> 16) & 255) - ((subt >> 16) & 255);
          rg += ((adds >> 8) & 255) - ((subt >> 8) & 255); rb += (adds & 255) - (subt & 255);
        }
      }
    }
    Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    out.setPixels(pix, 0, w, 0, 0, w, h);
    return out;
  }
  /**
   * In the horizontal pass line is a row and i a column; in the vertical pass the roles swap.
   */
  private static int idx(int i, int line, boolean horiz, int w) { return horiz ? line * w + i : i * w + line; }

  // ---- CSS color / font / filter parsing ----
  static int parseColor(String s) {
    // Null, and every parse failure below including unknown color names, gives opaque black.
    if (s == null) return 0xFF000000;
    s = s.trim().toLowerCase();
    try {
      if (s.startsWith("rgba(") || s.startsWith("rgb(")) {
        String[] p = s.substring(s.indexOf('(') + 1, s.lastIndexOf(')')).split(",");
        // Channels are rounded and clamped to 0..255, and alpha defaults to 1. rgba(255,0,0,0.5)
        // gives alpha round(127.5)=128, so 0x80FF0000.
        int r = clamp255(Double.parseDouble(p[0].trim())), g = clamp255(Double.parseDouble(p[1].trim())), b = clamp255(Double.parseDouble(p[2].trim()));
        double a = p.length > 3 ? Double.parseDouble(p[3].trim()) : 1;
        return Color.argb((int) Math.round(Math.max(0, Math.min(1, a)) * 255), r, g, b);
      }
      if (s.startsWith("#")) {
        String h = s.substring(1);
        // Short form #abc expands to #aabbcc.
        if (h.length() == 3) h = "" + h.charAt(0) + h.charAt(0) + h.charAt(1) + h.charAt(1) + h.charAt(2) + h.charAt(2);
        if (h.length() == 6) return 0xFF000000 | Integer.parseInt(h, 16);
        // #rrggbbaa moves the trailing alpha byte to the top: #ff000080 gives 0x80FF0000.
        if (h.length() == 8) { long v = Long.parseLong(h, 16); return (int) ((v & 0xFF) << 24 | (v >> 8)); }
      }
      if (s.startsWith("hsl")) {
        // Percent signs are dropped, saturation and lightness are divided by 100, and the hue is
        // in degrees.
        String[] p = s.substring(s.indexOf('(') + 1, s.lastIndexOf(')')).replace("%", "").split(",");
        float h = Float.parseFloat(p[0].trim()), sa = Float.parseFloat(p[1].trim()) / 100f, l = Float.parseFloat(p[2].trim()) / 100f;
        float a = p.length > 3 ? Float.parseFloat(p[3].trim()) : 1f;
        int rgb = hsl(h, sa, l);
        return (Math.round(a * 255) << 24) | (rgb & 0x00FFFFFF);
      }
      if (s.equals("transparent")) return 0;
      return Color.parseColor(s);
    } catch (Exception e) { return 0xFF000000; }
  }
  private static int clamp255(double v) { return (int) Math.max(0, Math.min(255, Math.round(v))); }
  private static int hsl(float h, float s, float l) {
    // The hue is wrapped into [0, 360), negatives included, and split into six 60-degree sectors.
    // hsl(120,100%,50%) gives c=1, hp=2 and x=0, so pure green.
    float c = (1 - Math.abs(2 * l - 1)) * s, hp = (((h % 360) + 360) % 360) / 60;
    float x = c * (1 - Math.abs((hp % 2) - 1)), r = 0, g = 0, b = 0;
    if (hp < 1) { r = c; g = x; } else if (hp < 2) { r = x; g = c; }
    else if (hp < 3) { g = c; b = x; } else if (hp < 4) { g = x; b = c; }
    else if (hp < 5) { r = x; b = c; } else { r = c; b = x; }
    float m = l - c / 2;
    return Color.rgb(Math.round((r + m) * 255), Math.round((g + m) * 255), Math.round((b + m) * 255));
  }

  private static void parseFont(State st, String spec) {
    // The first "<number>px" sets the size; other units leave the previous size.
    Matcher m = Pattern.compile("([0-9.]+)px").matcher(spec);
    if (m.find()) st.fontPx = Float.parseFloat(m.group(1));
    // Bold means the word "bold" or a weight of 600 to 900.
    st.bold = spec.contains("bold") || spec.matches(".*\\b[6-9]00\\b.*");
  }

  static void parseFilter(State st, String spec) {
    // Blur and color matrix are reset first, so "none", an empty string or null clears both.
    st.blur = 0; st.cm = null;
    if (spec == null || spec.equals("none") || spec.isEmpty()) return;
    Matcher m = Pattern.compile("([a-z-]+)\\(([^)]*)\\)").matcher(spec);
    ColorMatrix acc = null;
    while (m.find()) {
      String fn = m.group(1), a = m.group(2).trim();
      // Percentages are divided by 100, and "px" or "deg" suffixes are stripped; a function whose
      // argument fails to parse is skipped.
      float v; try { v = a.endsWith("%") ? Float.parseFloat(a.replace("%", "")) / 100f
                                         : Float.parseFloat(a.replace("px", "").replace("deg", "")); }
               catch (Exception e) { continue; }
      ColorMatrix cur = new ColorMatrix();
      switch (fn) {
        // Blur is kept apart from the color matrix, and the last blur() wins.
        case "blur": st.blur = v; continue;
        case "saturate": cur.setSaturation(v); break;
        case "grayscale": cur.setSaturation(1 - Math.min(1, v)); break;
        case "brightness": cur.setScale(v, v, v, 1); break;
        // Scales around the midpoint: v=0.5 gives t=64, mapping 0 to 64 and 255 to about 191.
        case "contrast": { float t = (1 - v) * 128; cur.set(new float[]{v,0,0,0,t, 0,v,0,0,t, 0,0,v,0,t, 0,0,0,1,0}); break; }
        // The angle is in degrees; at 0 the matrix is the identity.
        case "hue-rotate": { double r = Math.toRadians(v); float c = (float) Math.cos(r), n = (float) Math.sin(r); cur.set(new float[]{
            0.213f+0.787f*c-0.213f*n, 0.715f-0.715f*c-0.715f*n, 0.072f-0.072f*c+0.928f*n, 0,0,
            0.213f-0.213f*c+0.143f*n, 0.715f+0.285f*c+0.140f*n, 0.072f-0.072f*c-0.283f*n, 0,0,
            0.213f-0.213f*c-0.787f*n, 0.715f-0.715f*c+0.715f*n, 0.072f+0.928f*c+0.072f*n, 0,0, 0,0,0,1,0}); break; }
        // The amount is capped at 1, and 0 gives the identity.
        case "sepia": { v = Math.min(1, v); cur.set(new float[]{
            1-0.607f*v, 0.769f*v, 0.189f*v, 0,0, 0.349f*v, 1-0.314f*v, 0.168f*v, 0,0,
            0.272f*v, 0.534f*v, 1-0.869f*v, 0,0, 0,0,0,1,0}); break; }
        default: continue;
      }
      // postConcat applies each later function after the earlier ones.
      if (acc == null) acc = cur; else acc.postConcat(cur);
    }
    // Stays null when no color function was found, so drawImage skips the color filter.
    st.cm = acc;
  }

  // ---- state / surface objects ----
  static class State {
    /**
     * A gradient id of 0 means a solid color; colors default to opaque black.
     */
    int fillColor = 0xFF000000, fillGrad = 0, strokeColor = 0xFF000000, strokeGrad = 0;
    float alpha = 1f; String comp = "source-over";
    float blur = 0; ColorMatrix cm = null;
    float lineWidth = 1; Paint.Cap cap = Paint.Cap.BUTT; Paint.Join join = Paint.Join.MITER;
    float fontPx = 10; boolean bold = false; String align = "start", baseline = "alphabetic";
    float shadowBlur = 0; int shadowColor = 0;
    Matrix m = new Matrix();
    /**
     * The matrix and color matrix are deep-copied because translate, scale and rotate change st.m
     * in place; sharing them would alter saved states.
     */
    State copy() { State n = new State();
      n.fillColor = fillColor; n.fillGrad = fillGrad; n.strokeColor = strokeColor; n.strokeGrad = strokeGrad;
      n.alpha = alpha; n.comp = comp; n.blur = blur; n.cm = cm == null ? null : new ColorMatrix(cm);
      n.lineWidth = lineWidth; n.cap = cap; n.join = join; n.fontPx = fontPx; n.bold = bold;
      n.align = align; n.baseline = baseline; n.shadowBlur = shadowBlur; n.shadowColor = shadowColor;
      n.m = new Matrix(m); return n; }
  }
  static class Grad {
    /**
     * Stops are {offset, color bits} pairs in arrival order; shader caches the built gradient.
     */
    boolean radial; float x0, y0, r0, x1, y1, r1; Shader shader;
    ArrayList<float[]> stops = new ArrayList<>();
  }
  static class Surf {
    /**
     * The path holds device-space points; px and py are its last point, and hasPt says whether a
     * current point exists.
     */
    Bitmap bmp; Canvas cv; State st = new State(); ArrayDeque<State> stack = new ArrayDeque<>();
    Path path = new Path(); float px, py; boolean hasPt;
    /**
     * A new Canvas on b, with default state, an empty save stack and an empty path.
     */
    void bind(Bitmap b) { bmp = b; cv = new Canvas(b); st = new State(); stack.clear(); path.reset(); hasPt = false; }
  }
}
