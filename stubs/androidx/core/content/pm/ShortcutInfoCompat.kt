// Stand-in for androidx.core's ShortcutInfoCompat (served only as an AAR): a launcher or
// conversation shortcut, turned into the framework's ShortcutInfo.
package androidx.core.content.pm

import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import androidx.core.app.Person
import androidx.core.graphics.drawable.IconCompat

/**
 * Holds the shortcut fields and passes them to the framework's ShortcutInfo.Builder with no
 * version check, whereas androidx checks the version before its newer setters, such as excluded
 * surfaces.
 */
class ShortcutInfoCompat private constructor(
  private val context: Context,
  val id: String,
  private val shortLabel: CharSequence?,
  val categories: Set<String>?,
  val intent: Intent,
  private val person: Person?,
  private val icon: IconCompat?,
  private val longLived: Boolean,
  private val rank: Int,
  private val excludedSurfaces: Int,
) {
  fun toShortcutInfo(): ShortcutInfo {
    val builder = ShortcutInfo.Builder(context, id).setIntent(intent).setLongLived(longLived).setRank(rank)
    shortLabel?.let { builder.setShortLabel(it) }
    categories?.takeIf { it.isNotEmpty() }?.let { builder.setCategories(it) }
    person?.let { builder.setPerson(it.toAndroidPerson()) }
    icon?.let { builder.setIcon(it.toIcon(context)) }
    if (excludedSurfaces != 0) builder.setExcludedFromSurfaces(excludedSurfaces)
    return builder.build()
  }

  class Builder(private val context: Context, private val id: String) {
    private var shortLabel: CharSequence? = null
    private var categories: Set<String>? = null
    private var intent: Intent? = null
    private var person: Person? = null
    private var icon: IconCompat? = null
    private var longLived = false
    private var rank = 0
    private var excludedSurfaces = 0

    fun setShortLabel(label: CharSequence) = apply { shortLabel = label }
    fun setCategories(categories: Set<String>) = apply { this.categories = categories }
    fun setIntent(intent: Intent) = apply { this.intent = intent }
    fun setPerson(person: Person) = apply { this.person = person }
    fun setIcon(icon: IconCompat?) = apply { this.icon = icon }
    fun setLongLived(longLived: Boolean) = apply { this.longLived = longLived }
    fun setRank(rank: Int) = apply { this.rank = rank }
    fun setExcludedFromSurfaces(surfaces: Int) = apply { excludedSurfaces = surfaces }

    /**
     * A missing intent throws IllegalStateException here, while androidx throws
     * IllegalArgumentException; androidx also rejects an empty short label, which this stub does
     * not check.
     */
    fun build(): ShortcutInfoCompat {
      val intent = checkNotNull(intent) { "Shortcut must have an intent" }
      return ShortcutInfoCompat(context, id, shortLabel, categories, intent, person, icon, longLived, rank, excludedSurfaces)
    }
  }

  companion object {
    const val SURFACE_LAUNCHER = ShortcutInfo.SURFACE_LAUNCHER

    /** A shortcut that the framework holds, as the compat type. */
    internal fun from(context: Context, info: ShortcutInfo) = ShortcutInfoCompat(
      context, info.id, info.shortLabel, info.categories, info.intent ?: Intent(),
      null, null, info.isLongLived, info.rank, 0,
    )
  }
}
