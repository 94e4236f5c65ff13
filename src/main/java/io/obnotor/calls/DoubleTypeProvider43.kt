/*
 * Returns the KType for a non-null Double whenever it is called.
 */
package io.obnotor.calls

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object DoubleTypeProvider43 : () -> KType {
    override fun invoke(): KType = typeOf<Double>()
}
