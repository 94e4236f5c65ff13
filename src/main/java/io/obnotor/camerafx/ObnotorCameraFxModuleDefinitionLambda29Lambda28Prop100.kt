package io.obnotor.camerafx

import ld.a_2

import rd.n_2

/**
 * Same Double class reference on every call, never null.
 */
object ObnotorCameraFxModuleDefinitionLambda29Lambda28Prop100 : a_2 {
  override fun invoke(): n_2 = Double::class
}
