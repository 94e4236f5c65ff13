package io.obnotor.camerafx

import ld.a_2

import rd.n_2

/**
 * Double::class.java gives primitive double; javaObjectType gives java.lang.Double.
 */
object ObnotorCameraFxModuleDefinitionLambda29Lambda28Prop101 : a_2 {
  override fun invoke(): n_2 = Double::class
}
