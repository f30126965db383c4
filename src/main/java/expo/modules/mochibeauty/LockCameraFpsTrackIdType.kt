/*
 * Supplies String as the KType of lockCameraFps's first argument, trackId.
 */
package expo.modules.mochibeauty

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object LockCameraFpsTrackIdType : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
