/*
 * Stores the effect name in MochiFx, then sends it, quoted by jsStr, in an ARFX.setEffect command.
 */
package expo.modules.mochibeauty

import livekit.org.webrtc.MochiFx

class SetEffectBody : (Array<Any?>) -> Any? {
  override fun invoke(args: Array<Any?>): Any? {
    MochiFx.effect = args[0] as String
    MochiFx.command("ARFX.setEffect(" + MochiFx.jsStr(MochiFx.effect) + ");")
    return Unit
  }
}
