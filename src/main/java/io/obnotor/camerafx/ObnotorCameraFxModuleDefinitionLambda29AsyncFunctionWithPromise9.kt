package io.obnotor.camerafx

import ld.a_2

import rd.n_2

/**
 * Int::class.java maps to the primitive int class, not java.lang.Integer.
 */
object ObnotorCameraFxModuleDefinitionLambda29AsyncFunctionWithPromise9 : a_2 {
  override fun invoke(): n_2 = Int::class
}
