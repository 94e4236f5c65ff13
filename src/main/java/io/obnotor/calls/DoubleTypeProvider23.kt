/*
 * Supplies the reflected KType of Double each time it is invoked.
 */
package io.obnotor.calls

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object DoubleTypeProvider23 : () -> KType {
    override fun invoke(): KType = typeOf<Double>()
}
