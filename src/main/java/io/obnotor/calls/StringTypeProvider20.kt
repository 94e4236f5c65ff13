/*
 * Provides the String KType on every invocation, with no state kept.
 */
package io.obnotor.calls

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object StringTypeProvider20 : () -> KType {
    override fun invoke(): KType = typeOf<String>()
}
