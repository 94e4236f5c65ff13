package io.obnotor.camerafx

import ld.a_2

import rd.n_2

/**
 * Returns the String class reference; String has no primitive Java form.
 */
object ObnotorCameraFxModuleDefinitionLambda29Lambda28Prop108 : a_2 {
  override fun invoke(): n_2 = String::class
}
