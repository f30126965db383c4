/*
 * Returns the last frame-rate value recorded by CameraFps.
 */
package expo.modules.mochibeauty

import livekit.org.webrtc.CameraFps

class GetFpsStatusBody : (Array<Any?>) -> Any? {
  override fun invoke(args: Array<Any?>): Any? = CameraFps.last
}
