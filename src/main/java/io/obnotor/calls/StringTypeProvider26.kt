/*
 * Supplies the KType of a non-null String on each call.
 */
package io.obnotor.calls

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object StringTypeProvider26 : () -> KType {
    override fun invoke(): KType = typeOf<String>()
}
