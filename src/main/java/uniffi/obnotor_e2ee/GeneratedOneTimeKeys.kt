/*
 * Holds a pickle string plus a string-to-string map of one-time keys.
 */
package uniffi.obnotor_e2ee

data class GeneratedOneTimeKeys (
    var pickle: String, 
    var oneTimeKeys: Map<String, String>
) {
    companion object
}
