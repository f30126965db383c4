/*
 * Body of isAvailable: ignores every argument and always returns true.
 */
package expo.modules.mochibeauty

class IsAvailableBody : (Array<Any?>) -> Any? {
  override fun invoke(args: Array<Any?>): Any? = true
}
