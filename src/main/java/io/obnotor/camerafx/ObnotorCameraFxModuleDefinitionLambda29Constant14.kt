package io.obnotor.camerafx

import ld.a_2

/**
 * Each call returns the cached Boolean.TRUE, so no allocation happens.
 */
class ObnotorCameraFxModuleDefinitionLambda29Constant14 : a_2 {
  override fun invoke(): Any = true
}
