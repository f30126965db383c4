package livekit.org.webrtc

import android.graphics.Bitmap
import android.graphics.Color

/** A face in MediaPipe's 478-point mesh layout, with the points the effects script reads placed. */
fun testFace(): FloatArray {
  // Every point starts at (0.5, 0.5) with z 0; only the points put below move.
  val f = FloatArray(478 * 3) { if (it % 3 == 2) 0f else 0.5f }
  // Point i takes floats 3i (x), 3i+1 (y) and 3i+2 (z).
  fun put(i: Int, x: Float, y: Float) { f[i * 3] = x; f[i * 3 + 1] = y }
  put(10, 0.5f, 0.3f); put(152, 0.5f, 0.85f); put(234, 0.3f, 0.55f); put(454, 0.7f, 0.55f)
  put(33, 0.36f, 0.45f); put(133, 0.45f, 0.45f); put(362, 0.55f, 0.45f); put(263, 0.64f, 0.45f)
  put(1, 0.5f, 0.6f); put(129, 0.46f, 0.6f); put(358, 0.54f, 0.6f); put(50, 0.38f, 0.65f); put(280, 0.62f, 0.65f)
  return f
}

fun faceJson(f: FloatArray = testFace()) = f.joinToString(",", "[", "]")

/** A mutable bitmap with a grey and blue check pattern, so that moved pixels show. */
fun checks(w: Int = 200, h: Int = 200): Bitmap {
  val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
  for (y in 0 until h) for (x in 0 until w) b.setPixel(x, y, if ((x / 5 + y / 5) % 2 == 0) Color.rgb(150, 150, 150) else Color.rgb(60, 80, 200))
  return b
}

/**
 * Polls every 5 ms and throws "timed out" after 10 seconds.
 */
fun until(cond: () -> Boolean) {
  val end = System.currentTimeMillis() + 10000
  while (!cond()) {
    check(System.currentTimeMillis() < end) { "timed out" }
    Thread.sleep(5)
  }
}
