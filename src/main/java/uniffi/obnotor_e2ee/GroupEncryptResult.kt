/*
 * Pairs a session pickle string with a ciphertext string.
 */
package uniffi.obnotor_e2ee

data class GroupEncryptResult (
    var sessionPickle: String, 
    var ciphertext: String
) {
    companion object
}
