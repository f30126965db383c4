package expo.modules.mochibeauty

object SetIntensityValueType : kotlin.jvm.functions.Function0<kotlin.reflect.KType> {
  override fun invoke(): kotlin.reflect.KType = kotlin.reflect.typeOf<Double>()
}
