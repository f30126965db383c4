package expo.modules.mochibeauty

import livekit.org.webrtc.CameraFps

class GetFpsStatusBody : kotlin.jvm.functions.Function1<Array<Any?>, Any?> {
  override fun invoke(it: Array<Any?>): Any? = CameraFps.last
}
