package io.obnotor.camerafx

import ld.a_2

import rd.n_2

/**
 * Returns the String class literal; no String value is created or read.
 */
object ObnotorCameraFxModuleDefinitionLambda29AsyncFunctionWithPromise6 : a_2 {
  override fun invoke(): n_2 = String::class
}
