package io.obnotor.camerafx

import ld.a_2

import rd.n_2

/**
 * Double class literal; its Java form is the primitive double type.
 */
object ObnotorCameraFxModuleDefinitionLambda29Lambda28Prop105 : a_2 {
  override fun invoke(): n_2 = Double::class
}
