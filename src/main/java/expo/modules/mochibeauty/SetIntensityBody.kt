/*
 * Stores the intensity as a Float and sends the Double form in an ARFX.setIntensity command.
 */
package expo.modules.mochibeauty

import livekit.org.webrtc.MochiFx

class SetIntensityBody : (Array<Any?>) -> Any? {
  override fun invoke(args: Array<Any?>): Any? {
    val v = (args[0] as Number).toDouble()
    MochiFx.intensity = v.toFloat()
    MochiFx.command("ARFX.setIntensity($v);")
    return Unit
  }
}
