/*
 * Yields the non-null String KType on every invocation.
 */
package io.obnotor.calls

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object StringTypeProvider49 : () -> KType {
    override fun invoke(): KType = typeOf<String>()
}
