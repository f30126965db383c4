package expo.modules.mochibeauty

object SetPausedOnType : kotlin.jvm.functions.Function0<kotlin.reflect.KType> {
  override fun invoke(): kotlin.reflect.KType = kotlin.reflect.typeOf<Boolean>()
}
