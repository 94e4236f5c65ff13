/*
 * Casts the first argument to a string list, passes it to ObnotorCallsBridge.setOpenChats and
 * returns Unit, with element types unchecked.
 */
package io.obnotor.calls

import kotlin.jvm.functions.Function1

class SetOpenChatsFunction : Function1<Array<Any?>, Any?> {
  override fun invoke(objects: Array<Any?>): Any? {
    @Suppress("UNCHECKED_CAST")
    val values = objects.get(0) as List<String>
    ObnotorCallsBridge.setOpenChats(values)
    return Unit
  }
}
