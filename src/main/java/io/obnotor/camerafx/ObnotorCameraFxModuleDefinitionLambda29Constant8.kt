package io.obnotor.camerafx

import ld.a_2

/**
 * Same boxed Boolean.TRUE on every call; no state kept between calls.
 */
class ObnotorCameraFxModuleDefinitionLambda29Constant8 : a_2 {
  override fun invoke(): Any = true
}
