package uniffi.obnotor_e2ee

/**
 * Both public identity keys, base64.
 */
data class IdentityKeys (
    var curve25519: String, 
    var ed25519: String
) {
    companion object
}
