package io.obnotor.camerafx

import ld.a_2

/**
 * The result is typed Any, so the true value reaches callers boxed.
 */
class ObnotorCameraFxModuleDefinitionLambda29Constant12 : a_2 {
  override fun invoke(): Any = true
}
