package uniffi.obnotor_e2ee

/**
 * The account pickle comes back without the one-time key that the message used.
 */
data class InboundSessionResult (
    var accountPickle: String, 
    var sessionPickle: String, 
    var plaintext: String
) {
    companion object
}
