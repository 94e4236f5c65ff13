package io.obnotor.camerafx

import ld.a_2

/**
 * A class rather than an object, yet every instance returns boxed true.
 */
class ObnotorCameraFxModuleDefinitionLambda29Constant10 : a_2 {
  override fun invoke(): Any = true
}
