/*
 * Supplies the reflected Kotlin type List of Int each time it is invoked.
 */
package io.obnotor.e2ee

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object ObnotorE2eeAsyncFunction72 : () -> KType {
  override operator fun invoke(): KType = typeOf<List<Int>>()
}
