package expo.modules.mochibeauty

import com.oney.WebRTCModule.videoEffects.VideoFrameProcessor
import com.oney.WebRTCModule.videoEffects.VideoFrameProcessorFactoryInterface
import livekit.org.webrtc.MochiFx

internal object MochiBeautyModuleDefinitionClosure1x1x2 : VideoFrameProcessorFactoryInterface {
  override fun build(): VideoFrameProcessor = MochiFx()
}
