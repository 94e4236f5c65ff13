package io.obnotor.calls

import expo.modules.kotlin.exception.CodedException

/**
 * Thrown when the app lacks a permission a call function needs; the message names it.
 */
class MissingPermissionException(permission: String) :
  CodedException("ERR_OBNOTOR_CALLS_PERMISSION", "Missing permission $permission", null)
