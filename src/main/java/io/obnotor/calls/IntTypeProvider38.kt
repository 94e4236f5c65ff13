/*
 * Supplies the reflected KType of a non-null Int each time.
 */
package io.obnotor.calls

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object IntTypeProvider38 : () -> KType {
    override fun invoke(): KType = typeOf<Int>()
}
