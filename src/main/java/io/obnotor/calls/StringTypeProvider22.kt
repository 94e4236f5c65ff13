/*
 * Yields the reflected String type each time it is invoked.
 */
package io.obnotor.calls

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object StringTypeProvider22 : () -> KType {
    override fun invoke(): KType = typeOf<String>()
}
