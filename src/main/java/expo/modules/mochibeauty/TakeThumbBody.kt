package expo.modules.mochibeauty

import livekit.org.webrtc.MochiFx

class TakeThumbBody : (Array<Any?>) -> Any? {
  override fun invoke(args: Array<Any?>): Any? {
    // Hands out the latest thumbnail once, then clears it.
    val s = MochiFx.lastThumb
    MochiFx.lastThumb = null
    // An empty string, not null, means no thumbnail is waiting.
    return s ?: ""
  }
}
