/*
 * Supplies List<Double> as the KType of setColor's second argument, tone.
 */
package expo.modules.mochibeauty

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SetColorToneType : () -> KType {
  override fun invoke(): KType = typeOf<List<Double>>()
}
