package io.obnotor.calls

import expo.modules.kotlin.exception.CodedException

/**
 * Thrown when no PhoneAccount has been registered by setup() yet.
 */
class PhoneAccountNotRegisteredException :
  CodedException("ERR_OBNOTOR_CALLS_NOT_SETUP", "PhoneAccount is not registered - call setup() first", null)
