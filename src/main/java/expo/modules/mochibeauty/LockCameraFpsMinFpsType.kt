/*
 * Supplies Int as the KType of lockCameraFps's second argument, minFps.
 */
package expo.modules.mochibeauty

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object LockCameraFpsMinFpsType : () -> KType {
  override fun invoke(): KType = typeOf<Int>()
}
