/*
 * Sets the shared MochiFx flag that asks for a thumbnail, then returns Unit.
 */
package expo.modules.mochibeauty

import livekit.org.webrtc.MochiFx

class RequestThumbBody : (Array<Any?>) -> Any? {
  override fun invoke(args: Array<Any?>): Any? {
    MochiFx.wantThumb = true
    return Unit
  }
}
