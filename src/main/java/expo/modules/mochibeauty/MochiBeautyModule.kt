/*
 * Declares the Expo module MochiBeauty and binds each JS function name to a body object. The KType
 * providers passed before each body list that function's expected arguments in order. The tests
 * show a call with the wrong type or count failing with IllegalArgumentException. When the module
 * is created, it registers MochiFxFactory with WebRTC's ProcessorProvider under the name "mochi".
 */
package expo.modules.mochibeauty

import com.oney.WebRTCModule.videoEffects.ProcessorProvider
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class MochiBeautyModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("MochiBeauty")

    OnCreate {
      ProcessorProvider.addProcessor("mochi", MochiFxFactory)
    }

    Function("isAvailable", body = IsAvailableBody())
    Function("setEffect", SetEffectNameType, body = SetEffectBody())
    Function("setParams", SetParamsJsonType, body = SetParamsBody())
    Function("setIntensity", SetIntensityValueType, body = SetIntensityBody())
    Function("setShape", SetShapeSlimType, SetShapeEyesType, SetShapeNoseType, body = SetShapeBody())
    Function("setColor", SetColorMatrixType, SetColorToneType, body = SetColorBody())
    Function("setMirror", SetMirrorOnType, body = SetMirrorBody())
    Function("setPaused", SetPausedOnType, body = SetPausedBody())
    // Only this body receives the module itself, because it reaches WebRTCModule through
    // appContext's React context.
    Function("lockCameraFps", LockCameraFpsTrackIdType, LockCameraFpsMinFpsType,
      body = LockCameraFpsBody(this@MochiBeautyModule))
    Function("getStatus", body = GetStatusBody())
    Function("requestThumb", body = RequestThumbBody())
    Function("getFpsStatus", body = GetFpsStatusBody())
    Function("takeThumb", body = TakeThumbBody())
  }
}
