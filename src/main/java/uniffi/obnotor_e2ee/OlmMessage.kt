package uniffi.obnotor_e2ee

/**
 * type 0 is a pre-key message, which can start an inbound session; type 1 a normal one.
 */
data class OlmMessage (
    var type: Int, 
    var body: String
) {
    companion object
}
