/*
 * Carries one mask's pixel width and height together as a value.
 */
package io.obnotor.camerafx

data class MaskDims(val width: Int, val height: Int)
