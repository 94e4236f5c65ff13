// Stand-in for ML Kit's MlKitException (ML Kit is served only as AARs): a failure with ML Kit's
// error code (UNAVAILABLE: the model's module is not available yet).
package com.google.mlkit.common

class MlKitException(message: String, val errorCode: Int) : Exception(message) {
  companion object {
    const val UNAVAILABLE = 14
  }
}
