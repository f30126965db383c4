/*
 * Supplies Boolean as the KType of setPaused's only argument, on.
 */
package expo.modules.mochibeauty

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SetPausedOnType : () -> KType {
  override fun invoke(): KType = typeOf<Boolean>()
}
