package io.obnotor.camerafx

import ld.a_2

import rd.n_2

/**
 * String class literal; Java form is java.lang.String directly.
 */
object ObnotorCameraFxModuleDefinitionLambda29Lambda28Prop112 : a_2 {
  override fun invoke(): n_2 = String::class
}
