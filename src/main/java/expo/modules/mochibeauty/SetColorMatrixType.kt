package expo.modules.mochibeauty

object SetColorMatrixType : kotlin.jvm.functions.Function0<kotlin.reflect.KType> {
  override fun invoke(): kotlin.reflect.KType = kotlin.reflect.typeOf<List<Double>>()
}
