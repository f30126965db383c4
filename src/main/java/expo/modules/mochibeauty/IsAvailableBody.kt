package expo.modules.mochibeauty

class IsAvailableBody : kotlin.jvm.functions.Function1<Array<Any?>, Any?> {
  override fun invoke(it: Array<Any?>): Any? = true
}
