package expo.modules.mochibeauty

object LockCameraFpsMinFpsType : kotlin.jvm.functions.Function0<kotlin.reflect.KType> {
  override fun invoke(): kotlin.reflect.KType = kotlin.reflect.typeOf<Int>()
}
