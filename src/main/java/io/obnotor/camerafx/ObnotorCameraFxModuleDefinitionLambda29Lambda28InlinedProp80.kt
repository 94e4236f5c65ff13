package io.obnotor.camerafx

import ld.a_2
import rd.n_2

internal object ObnotorCameraFxModuleDefinitionLambda29Lambda28InlinedProp80 : a_2 {
  /**
   * Returns the Double class; the object keeps no state between calls.
   */
  public override operator fun invoke(): n_2 = Double::class
}
