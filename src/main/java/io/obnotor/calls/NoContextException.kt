package io.obnotor.calls

import expo.modules.kotlin.exception.CodedException

/**
 * Thrown when the React context is gone, so there is no Android context to work with.
 */
class NoContextException :
  CodedException("ERR_OBNOTOR_CALLS_NO_CONTEXT", "The React context is not available", null)
