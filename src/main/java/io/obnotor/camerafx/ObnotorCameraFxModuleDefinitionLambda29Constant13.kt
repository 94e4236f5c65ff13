package io.obnotor.camerafx

import ld.a_2

/**
 * Holds no state; separate instances always give the same true value.
 */
class ObnotorCameraFxModuleDefinitionLambda29Constant13 : a_2 {
  override fun invoke(): Any = true
}
