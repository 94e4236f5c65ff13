package io.obnotor.camerafx

import ld.a_2

import rd.n_2

/**
 * Always returns the String class literal; never null.
 */
object ObnotorCameraFxModuleDefinitionLambda29Lambda28Prop115 : a_2 {
  override fun invoke(): n_2 = String::class
}
