/*
 * Returns the reflected String KType whenever this object is invoked.
 */
package io.obnotor.calls

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object StringTypeProvider31 : () -> KType {
    override fun invoke(): KType = typeOf<String>()
}
