/*
 * Supplies the KType for a list of string-to-string maps, keeping both generic arguments.
 */
package io.obnotor.calls

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object ListOfMapTypeProvider : () -> KType {
    override fun invoke(): KType = typeOf<List<Map<String, String>>>()
}
