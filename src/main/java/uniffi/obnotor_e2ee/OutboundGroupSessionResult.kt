/*
 * Holds a pickled outbound group session, its id and its session key.
 */
package uniffi.obnotor_e2ee

data class OutboundGroupSessionResult (
    var sessionPickle: String, 
    var sessionId: String, 
    var sessionKey: String
) {
    companion object
}
