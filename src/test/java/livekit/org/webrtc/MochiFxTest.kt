/*
 * Robolectric tests of the "mochi" processor inside WebRTC's VideoEffectProcessor, driven through
 * the module's JS functions. Each test bitmap becomes an I420 frame that is passed through the
 * processor. The sink turns the output frame back into a bitmap. MochiFx keeps its settings in
 * shared static fields, so start() resets all of them before every test.
 */
package livekit.org.webrtc

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Base64
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker
import com.oney.WebRTCModule.videoEffects.ProcessorProvider
import com.oney.WebRTCModule.videoEffects.VideoEffectProcessor
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.mochibeauty.MochiBeautyModule
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class MochiFxTest {
  private lateinit var module: ModuleDefinitionData
  private lateinit var camera: VideoEffectProcessor
  private var output: Bitmap? = null

  @Before
  fun start() {
    // These fields outlive a test, so without this reset one test's effect, colour or mirror would
    // leak into the next.
    MochiFx.effect = "none"; MochiFx.paramsJson = "{}"; MochiFx.intensity = 1f
    MochiFx.slim = 0f; MochiFx.eyes = 0f; MochiFx.nose = 0f; MochiFx.colorMatrix = null; MochiFx.toneOverlay = null
    MochiFx.mirror = false; MochiFx.paused = false; MochiFx.wantThumb = false; MochiFx.lastThumb = null
    FaceLandmarker.face = null
    ContextUtils.initialize(RuntimeEnvironment.getApplication())
    module = MochiBeautyModule().definition()
    module.onCreate()
    newTrack()
  }

  private fun newTrack() {
    // A new processor chain for the registered "mochi" processor, whose sink stores each output
    // frame as a bitmap in output.
    camera = VideoEffectProcessor(listOf(ProcessorProvider.getProcessor("mochi")), null)
    camera.setSink { frame ->
      val i420 = frame.buffer.toI420()!!
      output = MochiFx.toBitmap(i420)
      i420.release()
    }
  }

  private fun call(name: String, vararg args: Any?) = module.callFunction(name, args.toList())

  private fun filter(input: Bitmap): Bitmap {
    // output is read right after onFrameCaptured, so filter depends on the sink having run by
    // then.
    val frame = VideoFrame(MochiFx.toI420(input), 0, System.nanoTime())
    camera.onFrameCaptured(frame)
    frame.release()
    return output!!
  }

  /**
   * A tolerance of 3 per channel absorbs the rounding from converting to I420 and back.
   */
  private fun near(expected: Int, actual: Int) =
    listOf(Color::red, Color::green, Color::blue).all { abs(it(expected) - it(actual)) <= 3 }

  @Test
  fun filtersCameraFramesWithTheEffectAtTheTrackedFace() {
    FaceLandmarker.face = testFace()
    call("setEffect", "blush")
    newTrack()
    call("setParams", """{"color": "#00ff00"}""")
    val input = checks()
    // Frames are fed until getStatus reports a tracked face, because detection completes
    // asynchronously.
    until { filter(input); JSONObject(call("getStatus") as String).getBoolean("face") }
    val out = filter(input)
    val status = JSONObject(call("getStatus") as String)
    assertEquals("ready", status.getString("script"))
    assertEquals("200x200", status.getString("size"))
    assertTrue(status.getInt("frames") >= 2)
    // The green colour parameter must lift the green channel of the left cheek at (76, 130) by
    // more than 20.
    assertTrue(Color.green(out.getPixel(76, 130)) > Color.green(input.getPixel(76, 130)) + 20)
    assertTrue(near(input.getPixel(2, 2), out.getPixel(2, 2)))
  }

  @Test
  fun colourToneMirrorPauseAndThumbnail() {
    val input = checks()
    // A red strip across x 0..19, so mirroring and the colour steps show on known pixels.
    for (x in 0 until 20) for (y in 0 until 200) input.setPixel(x, y, Color.RED)
    // Three RGB rows with luma weights 0.3, 0.59 and 0.11, plus an identity alpha row, make a 4x5
    // grey matrix; red in should give equal channels out.
    val grey = listOf(0.3, 0.59, 0.11, 0.0, 0.0).let { it + it + it } + listOf(0.0, 0.0, 0.0, 1.0, 0.0)
    call("setColor", grey, listOf<Double>())
    filter(input).getPixel(5, 5).let { assertTrue(abs(Color.red(it) - Color.blue(it)) <= 3 && abs(Color.green(it) - Color.blue(it)) <= 3) }

    // A blue tone at alpha 0.5 over red gives about (128, 0, 128).
    call("setColor", listOf<Double>(), listOf(0.0, 0.0, 1.0, 0.5))
    assertTrue(near(Color.rgb(128, 0, 128), filter(input).getPixel(5, 0)))

    call("setColor", listOf<Double>(), listOf<Double>())
    call("setMirror", true)
    val mirrored = filter(input)
    // Mirroring moves the red strip to x 180..199, so (195, 100) is red and (5, 100) is not.
    assertTrue(near(Color.RED, mirrored.getPixel(195, 100)) && !near(Color.RED, mirrored.getPixel(5, 100)))

    call("setPaused", true)
    // While paused, the frame comes out unmirrored, with red back at x 5, even though mirror is
    // still on.
    assertTrue(near(Color.RED, filter(input).getPixel(5, 100)))
    call("setPaused", false)

    // A thumbnail is made only after a request and one filtered frame; it is Base64 JPEG (FF D8
    // header) and can be taken only once.
    call("requestThumb")
    filter(input)
    val jpeg = Base64.decode(call("takeThumb") as String, Base64.DEFAULT)
    assertEquals(listOf(0xFF, 0xD8), jpeg.take(2).map { it.toInt() and 255 })
    assertNotNull(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size))
    assertEquals("", call("takeThumb"))
  }
}
