/*
 * Supplies Boolean as the KType of setMirror's only argument, on.
 */
package expo.modules.mochibeauty

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SetMirrorOnType : () -> KType {
  override fun invoke(): KType = typeOf<Boolean>()
}
