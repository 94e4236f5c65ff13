// Stand-in for Play services Block Store (served only as an AAR). It keeps the bytes per key in
// app storage, so a new client sees what an earlier one stored; end-to-end encryption is available
// when the device is secure.
package com.google.android.gms.auth.blockstore

import android.app.KeyguardManager
import android.content.Context
import android.util.Base64
import com.google.android.gms.tasks.Task

object Blockstore {
  fun getClient(context: Context) = BlockstoreClient(context.applicationContext)
}

class BlockstoreClient internal constructor(private val context: Context) {
  private val store get() = context.getSharedPreferences("blockstore", Context.MODE_PRIVATE)

  fun storeBytes(data: StoreBytesData): Task<Int> = Task<Int>().apply {
    store.edit().putString(data.key, Base64.encodeToString(data.bytes, Base64.NO_WRAP)).apply()
    setResult(data.bytes.size)
  }

  fun retrieveBytes(request: RetrieveBytesRequest): Task<RetrieveBytesResponse> = Task<RetrieveBytesResponse>().apply {
    val found = request.keys.mapNotNull { key -> store.getString(key, null)?.let { key to BlockstoreData(Base64.decode(it, Base64.NO_WRAP)) } }
    setResult(RetrieveBytesResponse(found.toMap()))
  }

  fun deleteBytes(request: DeleteBytesRequest): Task<Boolean> = Task<Boolean>().apply {
    val present = request.keys.any { store.contains(it) }
    store.edit().apply { request.keys.forEach(::remove) }.apply()
    setResult(present)
  }

  fun isEndToEndEncryptionAvailable(): Task<Boolean> = Task<Boolean>().apply {
    setResult((context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isDeviceSecure)
  }
}

class StoreBytesData private constructor(internal val bytes: ByteArray, internal val key: String) {
  class Builder {
    private var bytes = ByteArray(0)
    private var key = ""

    fun setBytes(bytes: ByteArray) = apply { this.bytes = bytes }

    fun setKey(key: String) = apply { this.key = key }

    /** There is no cloud here: the bytes stay in app storage either way. */
    fun setShouldBackupToCloud(@Suppress("UNUSED_PARAMETER") backup: Boolean) = this

    fun build() = StoreBytesData(bytes, key)
  }
}

class RetrieveBytesRequest private constructor(internal val keys: List<String>) {
  class Builder {
    private var keys = emptyList<String>()

    fun setKeys(keys: List<String>) = apply { this.keys = keys }

    fun build() = RetrieveBytesRequest(keys)
  }
}

class DeleteBytesRequest private constructor(internal val keys: List<String>) {
  class Builder {
    private var keys = emptyList<String>()

    fun setKeys(keys: List<String>) = apply { this.keys = keys }

    fun build() = DeleteBytesRequest(keys)
  }
}

class RetrieveBytesResponse internal constructor(val blockstoreDataMap: Map<String, BlockstoreData>)

class BlockstoreData internal constructor(val bytes: ByteArray)
