package io.obnotor.camerafx

import ld.a_2

/**
 * The boxed true is the shared Boolean.TRUE on every call.
 */
class ObnotorCameraFxModuleDefinitionLambda29Constant4 : a_2 {
  override fun invoke(): Any = true
}
