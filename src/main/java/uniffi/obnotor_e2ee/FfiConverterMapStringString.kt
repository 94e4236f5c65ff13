/*
 * Serialises a String-to-String map: write emits the entry count, then each key followed by its
 * value; read rebuilds the map in that order. allocationSize adds per-string upper bounds, so the
 * buffer fits whatever write emits.
 */
package uniffi.obnotor_e2ee

import java.nio.ByteBuffer

/**
 * An Int entry count, then each key and its value.
 *
 * @suppress
 */
public object FfiConverterMapStringString: FfiConverterRustBuffer<Map<String, String>> {
    override fun read(buf: ByteBuffer): Map<String, String> {
        val len = buf.getInt()
        return buildMap<String, String>(len) {
            repeat(len) {
                val k = FfiConverterString.read(buf)
                val v = FfiConverterString.read(buf)
                // A key repeated in the buffer overwrites its earlier value, so the map can end
                // with fewer than len entries.
                this[k] = v
            }
        }
    }

    override fun allocationSize(value: Map<String, String>): ULong {
        val spaceForMapSize = 4UL
        val spaceForChildren = value.map { (k, v) ->
            FfiConverterString.allocationSize(k) +
            FfiConverterString.allocationSize(v)
        }.sum()
        return spaceForMapSize + spaceForChildren
    }

    override fun write(value: Map<String, String>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach { (k, v) ->
            FfiConverterString.write(k, buf)
            FfiConverterString.write(v, buf)
        }
    }
}
