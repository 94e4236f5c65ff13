package io.obnotor.camerafx

import ld.a_2

/**
 * Returns true typed as Any; each call reuses Boolean.TRUE.
 */
class ObnotorCameraFxModuleDefinitionLambda29Constant9 : a_2 {
  override fun invoke(): Any = true
}
