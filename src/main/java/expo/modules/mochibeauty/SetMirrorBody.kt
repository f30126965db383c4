/*
 * Sets the shared MochiFx mirror flag from the first Boolean argument.
 */
package expo.modules.mochibeauty

import livekit.org.webrtc.MochiFx

class SetMirrorBody : (Array<Any?>) -> Any? {
  override fun invoke(args: Array<Any?>): Any? {
    MochiFx.mirror = args[0] as Boolean
    return Unit
  }
}
