package io.obnotor.camerafx

import ld.a_2

import rd.n_2

/**
 * Always the Double class reference; no numeric value is involved.
 */
object ObnotorCameraFxModuleDefinitionLambda29Lambda28Prop103 : a_2 {
  override fun invoke(): n_2 = Double::class
}
