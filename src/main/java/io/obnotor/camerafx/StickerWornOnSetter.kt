package io.obnotor.camerafx

import kotlin.jvm.functions.Function2

/** View-mutation callable for where the sticker is worn. */
object StickerWornOnSetter : Function2<GlCameraView, String, Unit> {
    /**
     * The string is forwarded as-is, with no validation of allowed values.
     */
    override fun invoke(view: GlCameraView, value: String) { view.stickerWornOn = value }
}
