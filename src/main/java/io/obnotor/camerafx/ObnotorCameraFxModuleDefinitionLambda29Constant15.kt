package io.obnotor.camerafx

import ld.a_2

/**
 * The only constant here returning false; boxed as the shared Boolean.FALSE.
 */
class ObnotorCameraFxModuleDefinitionLambda29Constant15 : a_2 {
  override fun invoke(): Any = false
}
