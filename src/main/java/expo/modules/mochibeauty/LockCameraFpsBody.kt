package expo.modules.mochibeauty

import com.facebook.react.bridge.ReactContext
import com.oney.WebRTCModule.WebRTCModule
import livekit.org.webrtc.CameraFps

class LockCameraFpsBody(private val module: MochiBeautyModule) : (Array<Any?>) -> Any? {
  override fun invoke(args: Array<Any?>): Any? {
    val trackId = args[0] as String
    val minFps = (args[1] as Number).toInt()
    // WebRTCModule -> getUserMediaImpl -> tracks[trackId] -> videoCaptureController -> videoCapturer
    val webrtc = (module.appContext.reactContext as? ReactContext)?.getNativeModule(WebRTCModule::class.java)
    // Each hop is read by reflection. A missing module, track or field yields null instead of
    // throwing.
    val tracks = get(get(webrtc, "getUserMediaImpl"), "tracks") as? Map<*, *>
    val capturer = get(get(tracks?.get(trackId), "videoCaptureController"), "videoCapturer")
    // A null or non-camera capturer returns false and leaves "not-camera" in CameraFps.last.
    return CameraFps.lock(capturer, minFps)
  }

  // The named field of o, declared in its class or a superclass; null when o is null.
  private fun get(o: Any?, name: String): Any? {
    var c: Class<*>? = o?.javaClass
    while (c != null) {
      try {
        return c.getDeclaredField(name).apply { isAccessible = true }.get(o)
      } catch (e: NoSuchFieldException) {
        c = c.superclass
      }
    }
    return null
  }
}
