package io.obnotor.camerafx

import ld.a_2

/**
 * Returns true typed as Any; callers must cast to read it.
 */
class ObnotorCameraFxModuleDefinitionLambda29Constant2 : a_2 {
  override fun invoke(): Any = true
}
