/*
 * Supplies String as the KType of setEffect's only argument, name.
 */
package expo.modules.mochibeauty

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SetEffectNameType : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
