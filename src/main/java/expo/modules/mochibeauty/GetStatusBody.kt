package expo.modules.mochibeauty

import livekit.org.webrtc.MochiFx

class GetStatusBody : kotlin.jvm.functions.Function1<Array<Any?>, Any?> {
  override fun invoke(it: Array<Any?>): Any? = MochiFx.statusJson()
}
