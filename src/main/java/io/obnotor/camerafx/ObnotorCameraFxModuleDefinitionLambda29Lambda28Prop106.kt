package io.obnotor.camerafx

import ld.a_2

import rd.n_2

/**
 * Int::class.java is the primitive int; Integer needs javaObjectType.
 */
object ObnotorCameraFxModuleDefinitionLambda29Lambda28Prop106 : a_2 {
  override fun invoke(): n_2 = Int::class
}
