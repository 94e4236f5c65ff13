/*
 * Supplies the reflected KType of String each time it is invoked.
 */
package io.obnotor.calls

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object StringTypeProvider17 : () -> KType {
    override fun invoke(): KType = typeOf<String>()
}
