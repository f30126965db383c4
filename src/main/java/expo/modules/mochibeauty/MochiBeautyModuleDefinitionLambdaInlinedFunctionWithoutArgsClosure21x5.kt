package expo.modules.mochibeauty

import livekit.org.webrtc.CameraFps

class MochiBeautyModuleDefinitionLambdaInlinedFunctionWithoutArgsClosure21x5 : kotlin.jvm.functions.Function1<Array<Any?>, Any?> {
  override fun invoke(it: Array<Any?>): Any? = CameraFps.last
}
