/*
 * Copies a 20-value color matrix and a 4-value tone overlay from the first two arguments into
 * MochiFx, turning each element into a Float. Arguments that are not lists, or elements that are
 * not numbers, throw a ClassCastException.
 */
package expo.modules.mochibeauty

import livekit.org.webrtc.MochiFx

class SetColorBody : (Array<Any?>) -> Any? {
  override fun invoke(args: Array<Any?>): Any? {
    val cm = args[0] as List<*>
    val tone = args[1] as List<*>
    // Lists of any other length clear the corresponding setting.
    MochiFx.colorMatrix = if (cm.size == 20) FloatArray(20) { i -> (cm[i] as Number).toFloat() } else null
    MochiFx.toneOverlay = if (tone.size == 4) FloatArray(4) { i -> (tone[i] as Number).toFloat() } else null
    return Unit
  }
}
