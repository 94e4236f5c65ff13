package io.obnotor.camerafx

import ld.a_2

/**
 * No fields, so concurrent calls are harmless; always returns true.
 */
class ObnotorCameraFxModuleDefinitionLambda29Constant6 : a_2 {
  override fun invoke(): Any = true
}
