/*
 * Runs the module end to end from an argument file, one argument per line. It takes an input image
 * path and an output path, optional face landmarks and JS-style calls. The calls run first and
 * each result is printed. Frames are then fed until the face is tracked. Last, it prints the
 * status calls and the thumbnail length.
 */
package livekit.org.webrtc

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.bellador.live.MainActivity
import com.facebook.react.bridge.ReactContext
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker
import com.oney.WebRTCModule.WebRTCModule
import com.oney.WebRTCModule.videoEffects.ProcessorProvider
import com.oney.WebRTCModule.videoEffects.VideoEffectProcessor
import expo.modules.kotlin.AppContext
import expo.modules.mochibeauty.MochiBeautyModule
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.FileOutputStream

/**
 * The start example (./start, see README): Android starts the app, WebRTC's initialisation sets
 * its context, Expo creates MochiBeauty and JS calls it; then the input image goes through the
 * "mochi" processor as camera frames and the last filtered frame is written out. Not a test.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
  @Test
  fun start() {
    val dir = File(System.getProperty("start.dir", "."))
    // The iterator is shared with the loop body, so --face consumes the following line as its file
    // name.
    val args = File(System.getProperty("start.args")).readLines().iterator()
    val files = mutableListOf<File>()
    val calls = mutableListOf<String>()
    // Lines other than --face fill the input and output paths first; every later line is a call.
    for (a in args) when {
      a == "--face" -> FaceLandmarker.face = JSONArray(dir.resolve(args.next()).readText()).let { f -> FloatArray(f.length()) { f.getDouble(it).toFloat() } }
      files.size < 2 -> files.add(dir.resolve(a))
      else -> calls.add(a)
    }

    val app = RuntimeEnvironment.getApplication()
    Robolectric.buildActivity(MainActivity::class.java).setup()
    ContextUtils.initialize(app)
    val module = MochiBeautyModule().apply { appContext = AppContext(ReactContext(app).apply { addNativeModule(WebRTCModule()) }) }
    val js = module.definition()
    js.onCreate()
    for (call in calls) {
      // A call is written name:JSON-array, for example setIntensity:[0.5]; with no colon the
      // arguments default to [].
      val name = call.substringBefore(':')
      val result = try {
        // Arguments go through jsValue, so numbers arrive as Double and arrays as lists, as they
        // would from JS.
        js.callFunction(name, JSONArray(call.substringAfter(':', "[]")).let { a -> List(a.length()) { jsValue(a.get(it)) } })
      } catch (e: Exception) {
        "refused: ${e.message}"
      }
      // Functions with no return value give Unit, printed as JS would show it.
      println("$name -> " + if (result == Unit) "undefined" else result)
    }

    val image = files[0].readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
    var last: Bitmap? = null
    val camera = VideoEffectProcessor(listOf(ProcessorProvider.getProcessor("mochi")), null)
    camera.setSink { frame -> frame.buffer.toI420()!!.let { last = MochiFx.toBitmap(it); it.release() } }
    fun capture() = VideoFrame(MochiFx.toI420(image), 0, System.nanoTime()).let { camera.onFrameCaptured(it); it.release() }
    // Up to 300 frames, 10 ms apart. From the third frame on it stops once no face was given or
    // the status reports the face as tracked.
    for (n in 0 until 300) {
      capture()
      if (n >= 2 && (FaceLandmarker.face == null || JSONObject(MochiFx.statusJson()).getBoolean("face"))) break
      Thread.sleep(10)
    }
    // One more frame after tracking, so that last shows the effect drawn at the face.
    capture()
    // last is set by the sink during capture(), so it is non-null here.
    FileOutputStream(files[1]).use { last!!.compress(Bitmap.CompressFormat.PNG, 100, it) }

    println("getStatus -> " + js.callFunction("getStatus", listOf()))
    println("getFpsStatus -> " + js.callFunction("getFpsStatus", listOf()))
    val thumb = js.callFunction("takeThumb", listOf()) as String
    // Only the length and the first 24 characters of a non-empty thumbnail are printed.
    println("takeThumb -> ${thumb.length} chars" + if (thumb.isEmpty()) "" else ": ${thumb.take(24)}...")
  }

  // A JSON value as JS hands it to Expo: numbers as Double, arrays as lists.
  private fun jsValue(v: Any?): Any? = when (v) {
    JSONObject.NULL -> null
    is Number -> v.toDouble()
    is JSONArray -> List(v.length()) { jsValue(v.get(it)) }
    else -> v
  }
}
