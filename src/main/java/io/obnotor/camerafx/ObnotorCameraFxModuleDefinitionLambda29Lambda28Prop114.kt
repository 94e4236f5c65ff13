package io.obnotor.camerafx

import ld.a_2

import rd.n_2

/**
 * Stateless singleton returning the String class reference each call.
 */
object ObnotorCameraFxModuleDefinitionLambda29Lambda28Prop114 : a_2 {
  override fun invoke(): n_2 = String::class
}
