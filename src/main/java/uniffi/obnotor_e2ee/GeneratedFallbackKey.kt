/*
 * Mutable data holder for a fallback key's pickle, key id and key.
 */
package uniffi.obnotor_e2ee

data class GeneratedFallbackKey (
    var pickle: String, 
    var keyId: String, 
    var key: String
) {
    companion object
}
