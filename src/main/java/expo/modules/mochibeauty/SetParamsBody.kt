/*
 * Stores the params string and puts it into an ARFX.setParams command without quoting.
 */
package expo.modules.mochibeauty

import livekit.org.webrtc.MochiFx

class SetParamsBody : (Array<Any?>) -> Any? {
  override fun invoke(args: Array<Any?>): Any? {
    MochiFx.paramsJson = args[0] as String
    MochiFx.command("ARFX.setParams(" + MochiFx.paramsJson + ");")
    return Unit
  }
}
