/*
 * Supplies the reflected KType of InCallAudioOptions on each invocation.
 */
package io.obnotor.calls

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object InCallAudioOptionsType : () -> KType {
    override fun invoke(): KType = typeOf<InCallAudioOptions>()
}
