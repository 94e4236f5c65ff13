package io.obnotor.camerafx

import ld.a_2

/**
 * Always true; a cast to Boolean is needed to use it.
 */
class ObnotorCameraFxModuleDefinitionLambda29Constant7 : a_2 {
  override fun invoke(): Any = true
}
