// Stand-in for androidx.core's Person (served only as an AAR): a notification or shortcut
// participant, turned into the framework's android.app.Person.
package androidx.core.app

import androidx.core.graphics.drawable.IconCompat

class Person private constructor(private val name: CharSequence?, private val key: String?, private val icon: IconCompat?) {
  fun toAndroidPerson(): android.app.Person =
    android.app.Person.Builder().setName(name).setKey(key).setIcon(icon?.toIcon(null)).build()

  class Builder {
    private var name: CharSequence? = null
    private var key: String? = null
    private var icon: IconCompat? = null

    fun setName(name: CharSequence?) = apply { this.name = name }
    fun setKey(key: String?) = apply { this.key = key }
    fun setIcon(icon: IconCompat?) = apply { this.icon = icon }
    fun build() = Person(name, key, icon)
  }
}
