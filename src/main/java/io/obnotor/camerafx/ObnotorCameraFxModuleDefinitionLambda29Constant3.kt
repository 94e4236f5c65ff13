package io.obnotor.camerafx

import ld.a_2

/**
 * Stateless class; invoke never changes and always returns boxed true.
 */
class ObnotorCameraFxModuleDefinitionLambda29Constant3 : a_2 {
  override fun invoke(): Any = true
}
