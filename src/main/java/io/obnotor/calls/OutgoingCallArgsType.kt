/*
 * Returns the KType for OutgoingCallArgs whenever it is called.
 */
package io.obnotor.calls

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object OutgoingCallArgsType : () -> KType {
    override fun invoke(): KType = typeOf<OutgoingCallArgs>()
}
