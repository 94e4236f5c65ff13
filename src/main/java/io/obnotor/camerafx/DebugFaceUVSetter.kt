/*
 * View-mutation callable that passes the Boolean unchanged into the view's debugFaceUV.
 */
package io.obnotor.camerafx

import kotlin.jvm.functions.Function2

object DebugFaceUVSetter : Function2<GlCameraView, Boolean, Unit> { override fun invoke(view: GlCameraView, value: Boolean) { view.debugFaceUV = value } }
