package uniffi.obnotor_e2ee

/**
 * A value holding native resources, released by destroy (see `use`).
 */
interface Disposable {
    fun destroy()
}
