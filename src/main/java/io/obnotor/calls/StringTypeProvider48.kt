/*
 * Provides the KType of String each time it is called.
 */
package io.obnotor.calls

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object StringTypeProvider48 : () -> KType {
    override fun invoke(): KType = typeOf<String>()
}
