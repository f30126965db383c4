package expo.modules.mochibeauty

object MochiBeautyModuleDefinitionLambdaInlinedFunctionClosure21x18 : kotlin.jvm.functions.Function0<kotlin.reflect.KType> {
  override fun invoke(): kotlin.reflect.KType = kotlin.reflect.typeOf<String>()
}
