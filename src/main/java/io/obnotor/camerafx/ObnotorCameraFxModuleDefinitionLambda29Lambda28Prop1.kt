package io.obnotor.camerafx

import ld.a_2

import rd.n_2

/**
 * Boolean::class.java is the primitive boolean class, not java.lang.Boolean.
 */
object ObnotorCameraFxModuleDefinitionLambda29Lambda28Prop1 : a_2 {
  override fun invoke(): n_2 = Boolean::class
}
