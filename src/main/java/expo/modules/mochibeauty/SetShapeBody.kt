/*
 * Stores slim, eyes and nose on MochiFx as Floats and sends all three in one command string. For
 * example, a slim of 0.5 becomes ARFX.setSlim(0.5);.
 */
package expo.modules.mochibeauty

import livekit.org.webrtc.MochiFx

class SetShapeBody : (Array<Any?>) -> Any? {
  override fun invoke(args: Array<Any?>): Any? {
    val slim = (args[0] as Number).toDouble()
    val eyes = (args[1] as Number).toDouble()
    val nose = (args[2] as Number).toDouble()
    MochiFx.slim = slim.toFloat()
    MochiFx.eyes = eyes.toFloat()
    MochiFx.nose = nose.toFloat()
    MochiFx.command("ARFX.setSlim($slim);ARFX.setEyes($eyes);ARFX.setNose($nose);")
    return Unit
  }
}
