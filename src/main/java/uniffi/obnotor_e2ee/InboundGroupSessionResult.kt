/*
 * Holds a pickled inbound group session with its session id.
 */
package uniffi.obnotor_e2ee

data class InboundGroupSessionResult (
    var sessionPickle: String, 
    var sessionId: String
) {
    companion object
}
