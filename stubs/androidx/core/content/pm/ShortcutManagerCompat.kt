// Stand-in for androidx.core's ShortcutManagerCompat (served only as an AAR): the shortcut calls
// that the modules use, handed on to the framework's ShortcutManager.
package androidx.core.content.pm

import android.content.Context
import android.content.pm.ShortcutManager

/**
 * Sends every call to the framework's ShortcutManager without the fallbacks androidx has for older
 * versions, so getShortcuts and pushDynamicShortcut need API 30, and pushDynamicShortcut always
 * returns true.
 */
object ShortcutManagerCompat {
  const val FLAG_MATCH_DYNAMIC = ShortcutManager.FLAG_MATCH_DYNAMIC
  const val FLAG_MATCH_PINNED = ShortcutManager.FLAG_MATCH_PINNED
  const val FLAG_MATCH_CACHED = ShortcutManager.FLAG_MATCH_CACHED

  private fun manager(context: Context) = context.getSystemService(ShortcutManager::class.java)!!

  @JvmStatic
  fun getMaxShortcutCountPerActivity(context: Context): Int = manager(context).maxShortcutCountPerActivity

  @JvmStatic
  fun getShortcuts(context: Context, matchFlags: Int): List<ShortcutInfoCompat> =
    manager(context).getShortcuts(matchFlags).map { ShortcutInfoCompat.from(context, it) }

  @JvmStatic
  fun pushDynamicShortcut(context: Context, shortcut: ShortcutInfoCompat): Boolean {
    manager(context).pushDynamicShortcut(shortcut.toShortcutInfo())
    return true
  }

  @JvmStatic
  fun setDynamicShortcuts(context: Context, shortcuts: List<ShortcutInfoCompat>): Boolean =
    manager(context).setDynamicShortcuts(shortcuts.map { it.toShortcutInfo() })

  @JvmStatic
  fun removeDynamicShortcuts(context: Context, shortcutIds: List<String>) = manager(context).removeDynamicShortcuts(shortcutIds)

  @JvmStatic
  fun removeAllDynamicShortcuts(context: Context) = manager(context).removeAllDynamicShortcuts()

  @JvmStatic
  fun disableShortcuts(context: Context, shortcutIds: List<String>, disabledMessage: CharSequence?) =
    manager(context).disableShortcuts(shortcutIds, disabledMessage)
}
