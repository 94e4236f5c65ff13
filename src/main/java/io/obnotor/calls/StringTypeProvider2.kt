/*
 * Returns the KType for a non-null String whenever it is called.
 */
package io.obnotor.calls

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object StringTypeProvider2 : () -> KType {
    override fun invoke(): KType = typeOf<String>()
}
