/*
 * Defines the coded error that is raised when the native encryption bindings are unavailable, with
 * a fixed error code and a message pointing to the build steps.
 */
package io.obnotor.e2ee

import expo.modules.kotlin.exception.CodedException

public class ObnotorE2eeNotBuiltException :
    CodedException(
        "ERR_OBNOTOR_E2EE_NOT_BUILT",
        "obnotor-e2ee native (vodozemac) is not built. Build the JNI .so + UniFFI Kotlin bindings; see modules/obnotor-e2ee/README.md.",
        null,
    )
