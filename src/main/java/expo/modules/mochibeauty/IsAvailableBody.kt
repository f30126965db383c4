package expo.modules.mochibeauty

class IsAvailableBody : (Array<Any?>) -> Any? {
  override fun invoke(it: Array<Any?>): Any? = true
}
