package expo.modules.mochibeauty

import com.oney.WebRTCModule.videoEffects.ProcessorProvider
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class MochiBeautyModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("MochiBeauty")

    OnCreate {
      ProcessorProvider.addProcessor("mochi", MochiBeautyModuleDefinitionClosure1x1x2)
    }

    Function("isAvailable", body = MochiBeautyModuleDefinitionLambdaInlinedFunctionWithoutArgsClosure21x1())
    Function("setEffect", MochiBeautyModuleDefinitionLambdaInlinedFunctionClosure21x1,
      body = MochiBeautyModuleDefinitionLambdaInlinedFunctionClosure21x2())
    Function("setParams", MochiBeautyModuleDefinitionLambdaInlinedFunctionClosure21x3,
      body = MochiBeautyModuleDefinitionLambdaInlinedFunctionClosure21x4())
    Function("setIntensity", MochiBeautyModuleDefinitionLambdaInlinedFunctionClosure21x5,
      body = MochiBeautyModuleDefinitionLambdaInlinedFunctionClosure21x6())
    Function("setShape", MochiBeautyModuleDefinitionLambdaInlinedFunctionClosure21x7,
      MochiBeautyModuleDefinitionLambdaInlinedFunctionClosure21x8, MochiBeautyModuleDefinitionLambdaInlinedFunctionClosure21x9,
      body = MochiBeautyModuleDefinitionLambdaInlinedFunctionClosure21x10())
    Function("setColor", MochiBeautyModuleDefinitionLambdaInlinedFunctionClosure21x11,
      MochiBeautyModuleDefinitionLambdaInlinedFunctionClosure21x12,
      body = MochiBeautyModuleDefinitionLambdaInlinedFunctionClosure21x13())
    Function("setMirror", MochiBeautyModuleDefinitionLambdaInlinedFunctionClosure21x14,
      body = MochiBeautyModuleDefinitionLambdaInlinedFunctionClosure21x15())
    Function("setPaused", MochiBeautyModuleDefinitionLambdaInlinedFunctionClosure21x16,
      body = MochiBeautyModuleDefinitionLambdaInlinedFunctionClosure21x17())
    Function("lockCameraFps", MochiBeautyModuleDefinitionLambdaInlinedFunctionClosure21x18,
      MochiBeautyModuleDefinitionLambdaInlinedFunctionClosure21x19,
      body = MochiBeautyModuleDefinitionLambdaInlinedFunctionClosure21x20(this@MochiBeautyModule))
    Function("getStatus", body = MochiBeautyModuleDefinitionLambdaInlinedFunctionWithoutArgsClosure21x2())
    Function("requestThumb", body = MochiBeautyModuleDefinitionLambdaInlinedFunctionWithoutArgsClosure21x3())
    Function("getFpsStatus", body = MochiBeautyModuleDefinitionLambdaInlinedFunctionWithoutArgsClosure21x5())
    Function("takeThumb", body = MochiBeautyModuleDefinitionLambdaInlinedFunctionWithoutArgsClosure21x7())
  }
}
