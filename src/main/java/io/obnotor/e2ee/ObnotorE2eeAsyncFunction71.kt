/*
 * Supplies the reflected Kotlin type String each time it is invoked.
 */
package io.obnotor.e2ee

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object ObnotorE2eeAsyncFunction71 : () -> KType {
  override operator fun invoke(): KType = typeOf<String>()
}
