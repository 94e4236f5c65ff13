/*
 * Pairs a session pickle with the OlmMessage that encryption produced.
 */
package uniffi.obnotor_e2ee

data class SessionEncryptResult (
    var sessionPickle: String, 
    var message: OlmMessage
) {
    companion object
}
