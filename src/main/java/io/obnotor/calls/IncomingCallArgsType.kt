/*
 * Returns the KType for IncomingCallArgs whenever it is called.
 */
package io.obnotor.calls

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object IncomingCallArgsType : () -> KType {
    override fun invoke(): KType = typeOf<IncomingCallArgs>()
}
