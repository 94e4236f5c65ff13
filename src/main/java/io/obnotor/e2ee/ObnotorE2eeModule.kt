package io.obnotor.e2ee

import java.util.concurrent.Executors
import Ge.X0_2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher

/**
 * Fully qualified name of the UniFFI Kotlin bindings class, held as a plain string.
 */
private const val GEN: String = "uniffi.obnotor_e2ee.Obnotor_e2eeKt"

/**
 * A single-threaded scope dedicated to file decryption.
 */
private val fileDecryptScope: CoroutineScope =
    CoroutineScope(
        Executors.newSingleThreadExecutor { r -> Thread(r, "obnotor.e2ee.filedecrypt") }
            .asCoroutineDispatcher() + X0_2.b(null, 1, null)
    )
