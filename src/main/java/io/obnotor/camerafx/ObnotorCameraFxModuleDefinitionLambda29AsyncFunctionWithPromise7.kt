package io.obnotor.camerafx

import ld.a_2

import rd.n_2

/**
 * Same result on every call: the String class reference, never null.
 */
object ObnotorCameraFxModuleDefinitionLambda29AsyncFunctionWithPromise7 : a_2 {
  override fun invoke(): n_2 = String::class
}
