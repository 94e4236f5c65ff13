package io.obnotor.camerafx

import ld.a_2

import rd.n_2

/**
 * Stateless singleton; every call returns the same String class reference, never null.
 */
object ObnotorCameraFxModuleDefinitionLambda29AsyncFunctionWithPromise3 : a_2 {
  override fun invoke(): n_2 = String::class
}
