/*
 * Supplies Double as the KType of setShape's second argument, eyes.
 */
package expo.modules.mochibeauty

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SetShapeEyesType : () -> KType {
  override fun invoke(): KType = typeOf<Double>()
}
