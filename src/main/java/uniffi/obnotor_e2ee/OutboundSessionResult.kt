/*
 * Wraps the single pickle returned for an outbound session.
 */
package uniffi.obnotor_e2ee

data class OutboundSessionResult (
    var sessionPickle: String
) {
    companion object
}
