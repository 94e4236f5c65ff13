package io.obnotor.camerafx

import ld.a_2

import rd.n_2

/**
 * Double::class.java is the primitive double class, not java.lang.Double.
 */
object ObnotorCameraFxModuleDefinitionLambda29AsyncFunctionWithPromise8 : a_2 {
  override fun invoke(): n_2 = Double::class
}
