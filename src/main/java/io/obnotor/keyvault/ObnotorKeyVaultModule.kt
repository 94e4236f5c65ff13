/*
 * Exposes Google Play Services Block Store to JavaScript as an Expo module that stores, reads and
 * deletes UTF-8 strings by key and reports whether end-to-end encryption is available. Each async
 * function builds a request and passes it to a Block Store client fetched through the context
 * getter. The promise is settled from the returned task's success or failure listener. Write and
 * read failures reject with error codes, while availability and delete failures still resolve.
 */
package io.obnotor.keyvault

import android.content.Context
import com.google.android.gms.auth.blockstore.Blockstore
import com.google.android.gms.auth.blockstore.BlockstoreClient
import com.google.android.gms.auth.blockstore.DeleteBytesRequest
import com.google.android.gms.auth.blockstore.RetrieveBytesRequest
import com.google.android.gms.auth.blockstore.StoreBytesData
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class ObnotorKeyVaultModule : Module() {

    /**
     * Throws when the React context is gone, so any function touching the client fails before
     * reaching Block Store.
     */
    private val context: Context
        get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

    /**
     * Not cached: every access calls getClient again with the current context.
     */
    private val client: BlockstoreClient
        get() = Blockstore.getClient(context)

    override fun definition() = ModuleDefinition {
        // JavaScript looks the module up by this name.
        Name("ObnotorKeyVaultModule")

        /** Check whether Block Store end-to-end encryption is available; resolves false on failure. */
        AsyncFunction("isSyncAvailable") { promise: Promise ->
            client.isEndToEndEncryptionAvailable()
                .addOnSuccessListener { available -> promise.resolve(available) }
                .addOnFailureListener { _ -> promise.resolve(false) }
        }

        /** Store a UTF-8 value at [key], with cloud backup enabled. */
        AsyncFunction("setItem") { key: String, value: String, promise: Promise ->
            val options = StoreBytesData.Builder()
                .setBytes(value.toByteArray(Charsets.UTF_8))
                .setKey(key)
                .setShouldBackupToCloud(true)
                .build()

            // When the exception has no message, the fixed text is used instead.
            client.storeBytes(options)
                .addOnSuccessListener { _ -> promise.resolve(null) }
                .addOnFailureListener { e -> promise.reject("ERR_KEYVAULT_WRITE", e.message ?: "storeBytes failed", e) }
        }

        /** Retrieve UTF-8 value for [key], or null if absent. */
        AsyncFunction("getItem") { key: String, promise: Promise ->
            val options = RetrieveBytesRequest.Builder()
                .setKeys(listOf(key))
                .build()

            // Only a failed call rejects; a key missing from the returned map resolves null
            // through the safe calls.
            client.retrieveBytes(options)
                .addOnSuccessListener { entry -> promise.resolve(entry.blockstoreDataMap[key]?.bytes?.let { bytes -> String(bytes, Charsets.UTF_8) }) }
                .addOnFailureListener { e -> promise.reject("ERR_KEYVAULT_READ", e.message ?: "retrieveBytes failed", e) }
        }

        /** Delete the value stored at [key]. Resolves null even if deletion fails. */
        AsyncFunction("deleteItem") { key: String, promise: Promise ->
            val options = DeleteBytesRequest.Builder()
                .setKeys(listOf(key))
                .build()

            client.deleteBytes(options)
                .addOnSuccessListener { _ -> promise.resolve(null) }
                .addOnFailureListener { _ -> promise.resolve(null) }
        }
    }
}
