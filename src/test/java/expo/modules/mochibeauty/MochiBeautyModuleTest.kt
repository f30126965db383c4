/*
 * Robolectric tests for the module's JS surface and for CameraFps, which picks a steady
 * auto-exposure frame-rate range for a Camera2 capturer. Fake capturers are built without
 * constructors: Unsafe allocates Camera2Capturer and Camera2Session, and reflection fills in just
 * the fields listed in capturer(). The session's capture session is `recording`, which stores
 * every repeating request in `requests`. lock() resets that state, runs CameraFps.lock, drains the
 * main looper and returns CameraFps.last, the status string the assertions compare against.
 */
package expo.modules.mochibeauty

import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.os.Handler
import android.os.Looper
import android.util.Range
import android.util.Rational
import android.view.Surface
import com.facebook.react.bridge.ReactContext
import com.oney.WebRTCModule.AbstractVideoCaptureController
import com.oney.WebRTCModule.WebRTCModule
import com.oney.WebRTCModule.videoEffects.ProcessorProvider
import expo.modules.kotlin.AppContext
import livekit.org.webrtc.Camera2Capturer
import livekit.org.webrtc.CameraFps
import livekit.org.webrtc.ContextUtils
import livekit.org.webrtc.MochiFx
import livekit.org.webrtc.VideoCapturer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCameraCharacteristics
import sun.misc.Unsafe

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["livekit.org.webrtc"])
class MochiBeautyModuleTest {
  private val app get() = RuntimeEnvironment.getApplication()
  /**
   * Every CaptureRequest passed to recording.setRepeatingRequest, cleared by lock() before each
   * run.
   */
  private val requests = mutableListOf<CaptureRequest>()
  /**
   * Counter giving each fake camera a distinct id (cam0, cam1, ...), since every capturer() call
   * adds a new camera to the same CameraManager.
   */
  private var cameras = 0

  /**
   * Unsafe.allocateInstance makes objects without running any constructor, so the capturer and
   * session need no real camera or WebRTC setup.
   */
  private val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe

  /**
   * Sets a field declared on cls rather than on o's own class, which is how fields inherited from
   * a superclass are reached.
   */
  private fun set(o: Any, cls: Class<*>, name: String, v: Any?) =
    cls.getDeclaredField(name).apply { isAccessible = true }.set(o, v)

  /** A camera capturer whose current Camera2 session runs a camera with these characteristics. */
  private fun capturer(ranges: List<Range<Int>>, more: ShadowCameraCharacteristics.() -> Unit = {}): VideoCapturer {
    val ch = ShadowCameraCharacteristics.newCameraCharacteristics()
    // The frame-rate ranges under test; each case passes its own list.
    shadowOf(ch).set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, ranges.toTypedArray())
    // Lets a caller add further characteristics, such as exposure compensation or stabilisation
    // modes.
    shadowOf(ch).more()
    val manager = app.getSystemService(CameraManager::class.java)!!
    val id = "cam" + cameras++
    shadowOf(manager).addCamera(id, ch)
    var device: CameraDevice? = null
    // openCamera reports the device through this callback on the main looper, so device stays null
    // until the looper is idled just below.
    manager.openCamera(id, object : CameraDevice.StateCallback() {
      override fun onOpened(d: CameraDevice) { device = d }
      override fun onDisconnected(d: CameraDevice) {}
      override fun onError(d: CameraDevice, error: Int) {}
    }, Handler(Looper.getMainLooper()))
    shadowOf(Looper.getMainLooper()).idle()
    // The session class is loaded by name and only has the fields set below; the thread handler is
    // on the main looper so that lock() can drain it.
    val session = unsafe.allocateInstance(Class.forName("livekit.org.webrtc.Camera2Session"))
    for ((name, v) in listOf("cameraThreadHandler" to Handler(Looper.getMainLooper()), "captureSession" to recording,
        "cameraDevice" to device, "surface" to Surface(SurfaceTexture(0)), "cameraCharacteristics" to ch)) {
      set(session, session.javaClass, name, v)
    }
    // currentSession is declared on CameraCapturer, a superclass of Camera2Capturer, so it is set
    // through that class explicitly.
    return (unsafe.allocateInstance(Camera2Capturer::class.java) as VideoCapturer).also {
      set(it, Class.forName("livekit.org.webrtc.CameraCapturer"), "currentSession", session)
    }
  }

  /**
   * A capture session that records repeating requests and returns 1, does nothing for most other
   * calls, and throws from getDevice.
   */
  private val recording = object : CameraCaptureSession() {
    override fun setRepeatingRequest(r: CaptureRequest, cb: CaptureCallback?, h: Handler?): Int { requests.add(r); return 1 }
    override fun getDevice(): CameraDevice = throw UnsupportedOperationException()
    override fun prepare(s: Surface) {}
    override fun prepare(n: Int, s: Surface) {}
    override fun tearDown(s: Surface) {}
    override fun finalizeOutputConfigurations(c: MutableList<android.hardware.camera2.params.OutputConfiguration>?) {}
    override fun capture(r: CaptureRequest, cb: CaptureCallback?, h: Handler?) = 0
    override fun captureBurst(r: MutableList<CaptureRequest>, cb: CaptureCallback?, h: Handler?) = 0
    override fun setRepeatingBurst(r: MutableList<CaptureRequest>, cb: CaptureCallback?, h: Handler?) = 0
    override fun stopRepeating() {}
    override fun abortCaptures() {}
    override fun isReprocessable() = false
    override fun getInputSurface(): Surface? = null
    override fun close() {}
  }

  /**
   * The main looper is idled after locking so that work posted to the session's handler has run
   * before CameraFps.last is read.
   */
  private fun lock(c: Any?, minFps: Int): String {
    CameraFps.last = ""
    requests.clear()
    CameraFps.lock(c, minFps)
    shadowOf(Looper.getMainLooper()).idle()
    return CameraFps.last
  }

  @Test
  fun expoCallsReachTheProcessorAndTheCamera() {
    ContextUtils.initialize(app)
    val webrtc = WebRTCModule()
    val camera = capturer(listOf(Range(15, 30), Range(24, 24)))
    webrtc.registerTrack("cam-track", object : AbstractVideoCaptureController() { init { videoCapturer = camera } })
    val module = MochiBeautyModule().apply { appContext = AppContext(ReactContext(app).apply { addNativeModule(webrtc) }) }
    val js = module.definition()
    assertEquals("MochiBeauty", js.name)
    js.onCreate()
    assertTrue(ProcessorProvider.getProcessor("mochi") is MochiFx)

    assertEquals(true, js.callFunction("isAvailable", listOf()))
    // The Int 1 for nose is accepted for a Double argument and arrives as 1f.
    js.callFunction("setShape", listOf(0.2, 0.4, 1))
    assertArrayEquals(floatArrayOf(0.2f, 0.4f, 1f), floatArrayOf(MochiFx.slim, MochiFx.eyes, MochiFx.nose), 0f)
    // A 20-value matrix and a 4-value tone are stored: entry 19 of 0..19 is 19f and the tone's
    // fourth value is 0.5f.
    js.callFunction("setColor", listOf(List(20) { it.toDouble() }, listOf(1.0, 0.0, 0.0, 0.5)))
    assertEquals(19f, MochiFx.colorMatrix!![19]); assertEquals(0.5f, MochiFx.toneOverlay!![3])
    // A 1-value matrix and a 2-value tone are not kept; both settings end up null.
    js.callFunction("setColor", listOf(listOf(1.0), listOf(1.0, 2.0)))
    assertNull(MochiFx.colorMatrix); assertNull(MochiFx.toneOverlay)
    MochiFx.lastThumb = "abc"
    // takeThumb hands out the stored thumbnail once, then returns the empty string.
    assertEquals(listOf("abc", ""), List(2) { js.callFunction("takeThumb", listOf()) })
    // Wrong type (a number for setEffect, a string for setMirror), too few arguments for setShape,
    // a non-integral 2.5 for minFps and an extra third argument all raise
    // IllegalArgumentException.
    for (wrong in listOf("setEffect" to listOf(1.0), "setMirror" to listOf("yes"), "setShape" to listOf(0.1), "lockCameraFps" to listOf("t", 2.5, 1))) {
      assertTrue(runCatching { js.callFunction(wrong.first, wrong.second) }.exceptionOrNull() is IllegalArgumentException)
    }

    // 24.0 is accepted for the Int minFps; from ranges 15-30 and 24-24 the fixed 24-24 is chosen.
    assertEquals(true, js.callFunction("lockCameraFps", listOf("cam-track", 24.0)))
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals("locked:24-24", js.callFunction("getFpsStatus", listOf()))
    // An unknown track id leaves the reflected capturer null, so lock returns false and records
    // not-camera.
    assertEquals(false, js.callFunction("lockCameraFps", listOf("no-track", 24)))
    assertEquals("not-camera", CameraFps.last)
  }

  @Test
  fun cameraFpsRules() {
    val cases = listOf(
      listOf(Range(15, 30), Range(24, 24), Range(30, 30), Range(24, 30)) to "locked:24-24",
      listOf(Range(24, 30), Range(25, 25), Range(28, 28)) to "locked:25-25",
      listOf(Range(24, 30), Range(30, 30)) to "locked:30-30",
      listOf(Range(15, 30), Range(20, 30), Range(20, 25)) to "locked:20-25",
      listOf(Range(15000, 30000), Range(24000, 24000)) to "locked:24-24",
      listOf(Range(7, 30)) to "kept:7-30",
      listOf(Range(60, 60), Range(10, 15)) to "no-steady-range:60-60,10-15,")
    for ((ranges, expected) in cases) assertEquals(expected, lock(capturer(ranges), 24))
    // Case five again, to inspect its single request: the status reads 24-24, but the range sent
    // to the camera keeps the reported scale, 24000.
    lock(capturer(cases[4].first), 24)
    assertEquals(Range(24000, 24000), requests.single().get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE))
    // A non-capturer gives not-camera; a capturer with no current session gives no-session.
    assertEquals("not-camera", lock("camera", 24))
    assertEquals("no-session", lock(unsafe.allocateInstance(Camera2Capturer::class.java), 24))

    // A camera offering exposure compensation from -2 to 2, optical stabilisation, video
    // stabilisation and continuous-video autofocus (AF mode 3).
    lock(capturer(listOf(Range(24, 24))) {
      set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, Range(-2, 2))
      set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, Rational(1, 6))
      set(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION, intArrayOf(0, 1))
      set(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES, intArrayOf(0, 1))
      set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, intArrayOf(0, 3))
    }, 24)
    requests.single().let {
      // The request asks for the top of the compensation range, 2, and uses optical stabilisation
      // while leaving video stabilisation off.
      assertEquals(2, it.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION))
      assertEquals(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON, it.get(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE))
      assertEquals(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF, it.get(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE))
      assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO, it.get(CaptureRequest.CONTROL_AF_MODE))
    }
    // Without optical stabilisation, video stabilisation is turned on; with AF modes 0 and 1 only,
    // continuous-video autofocus is not requested.
    lock(capturer(listOf(Range(24, 24))) {
      set(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES, intArrayOf(0, 1))
      set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, intArrayOf(0, 1))
    }, 24)
    requests.single().let {
      assertEquals(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON, it.get(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE))
      assertFalse(it.get(CaptureRequest.CONTROL_AF_MODE) == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
    }
  }
}
