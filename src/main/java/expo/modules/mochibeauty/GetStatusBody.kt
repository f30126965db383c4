/*
 * Returns the effect processor's current status from statusJson.
 */
package expo.modules.mochibeauty

import livekit.org.webrtc.MochiFx

class GetStatusBody : (Array<Any?>) -> Any? {
  override fun invoke(args: Array<Any?>): Any? = MochiFx.statusJson()
}
