package io.obnotor.camerafx

import ld.a_2

/**
 * A new instance per construction, but the same true result.
 */
class ObnotorCameraFxModuleDefinitionLambda29Constant5 : a_2 {
  override fun invoke(): Any = true
}
