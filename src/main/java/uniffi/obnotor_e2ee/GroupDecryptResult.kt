/*
 * Carries a session pickle, decrypted plaintext and an unsigned message index.
 */
package uniffi.obnotor_e2ee

data class GroupDecryptResult (
    var sessionPickle: String, 
    var plaintext: String, 
    var messageIndex: UInt
) {
    companion object
}
