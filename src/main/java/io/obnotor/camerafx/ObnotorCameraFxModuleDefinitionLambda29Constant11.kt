package io.obnotor.camerafx

import ld.a_2

/**
 * Each call boxes true through Boolean.valueOf, which reuses Boolean.TRUE.
 */
class ObnotorCameraFxModuleDefinitionLambda29Constant11 : a_2 {
  override fun invoke(): Any = true
}
