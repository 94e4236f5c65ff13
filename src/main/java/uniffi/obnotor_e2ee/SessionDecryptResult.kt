/*
 * Pairs a session pickle with the plaintext that decryption produced.
 */
package uniffi.obnotor_e2ee

data class SessionDecryptResult (
    var sessionPickle: String, 
    var plaintext: String
) {
    companion object
}
