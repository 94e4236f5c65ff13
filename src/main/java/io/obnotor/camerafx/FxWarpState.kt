package io.obnotor.camerafx

/**
 * File-private, so it is visible only inside FxWarpState.kt.
 */
private const val RUN_GAP = 3
private const val BODY_ROW_SPREAD = 0.06f
