package io.obnotor.camerafx

import ld.a_2

import rd.n_2

/**
 * Singleton holding no state; invoke always yields the String class reference.
 */
object ObnotorCameraFxModuleDefinitionLambda29AsyncFunctionWithPromise4 : a_2 {
  override fun invoke(): n_2 = String::class
}
