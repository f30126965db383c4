package expo.modules.mochibeauty

class MochiBeautyModuleDefinitionLambdaInlinedFunctionWithoutArgsClosure21x1 : kotlin.jvm.functions.Function1<Array<Any?>, Any?> {
  override fun invoke(it: Array<Any?>): Any? = true
}
