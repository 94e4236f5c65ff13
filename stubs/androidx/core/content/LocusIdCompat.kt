// Stand-in for androidx.core's LocusIdCompat (served only as an AAR): the framework's LocusId.
package androidx.core.content

import android.content.LocusId

class LocusIdCompat(private val id: String) {
  fun toLocusId() = LocusId(id)
}
