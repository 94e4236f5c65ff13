package io.obnotor.camerafx

import ld.a_2

/**
 * Boxed via Integer.valueOf; 5 lies within the cache, so no allocation.
 */
class ObnotorCameraFxModuleDefinitionLambda29Constant16 : a_2 {
  override fun invoke(): Any = 5
}
