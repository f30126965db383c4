/*
 * Gives the WebRTC video effects pipeline a new MochiFx processor on each build call.
 */
package expo.modules.mochibeauty

import com.oney.WebRTCModule.videoEffects.VideoFrameProcessor
import com.oney.WebRTCModule.videoEffects.VideoFrameProcessorFactoryInterface
import livekit.org.webrtc.MochiFx

internal object MochiFxFactory : VideoFrameProcessorFactoryInterface {
  override fun build(): VideoFrameProcessor = MochiFx()
}
