/*
 * Sets the shared MochiFx paused flag from the first Boolean argument.
 */
package expo.modules.mochibeauty

import livekit.org.webrtc.MochiFx

class SetPausedBody : (Array<Any?>) -> Any? {
  override fun invoke(args: Array<Any?>): Any? {
    MochiFx.paused = args[0] as Boolean
    return Unit
  }
}
