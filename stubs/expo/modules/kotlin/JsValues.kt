// Part of the Expo Modules stand-in: converts JS values (numbers, strings, booleans, lists, maps)
// into a function's or a prop's declared parameter type, as the Expo runtime does.
package expo.modules.kotlin

import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType

internal object JsValues {
  fun convert(value: Any?, type: Type): Any? {
    if (value == null) return null
    return when (type) {
      is WildcardType -> convert(value, type.upperBounds[0])
      is ParameterizedType -> {
        val raw = type.rawType as Class<*>
        val args = type.actualTypeArguments
        when {
          Map::class.java.isAssignableFrom(raw) ->
            (value as? Map<*, *> ?: cast(value, type)).entries.associate { (k, v) -> k.toString() to convert(v, args[1]) }
          Iterable::class.java.isAssignableFrom(raw) ->
            (value as? List<*> ?: cast(value, type)).map { convert(it, args[0]) }
          else -> convert(value, raw)
        }
      }
      is Class<*> -> convertTo(value, type)
      else -> value
    }
  }

  private fun convertTo(value: Any, type: Class<*>): Any? = when (type) {
    Int::class.javaPrimitiveType, Int::class.javaObjectType -> number(value, type).toInt()
    Long::class.javaPrimitiveType, Long::class.javaObjectType -> number(value, type).toLong()
    Double::class.javaPrimitiveType, Double::class.javaObjectType -> number(value, type).toDouble()
    Float::class.javaPrimitiveType, Float::class.javaObjectType -> number(value, type).toFloat()
    Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType -> value as? Boolean ?: cast(value, type)
    String::class.java -> value as? String ?: cast(value, type)
    else -> when {
      type.isArray -> (value as? List<*> ?: cast(value, type)).let { list ->
        val array = java.lang.reflect.Array.newInstance(type.componentType, list.size)
        list.forEachIndexed { i, v -> java.lang.reflect.Array.set(array, i, convert(v, type.componentType)) }
        array
      }
      Record::class.java.isAssignableFrom(type) -> record(value as? Map<*, *> ?: cast(value, type), type)
      // Matches the JS string against each constant's name only, and a name that matches none
      // throws NoSuchElementException from first instead of a CodedException; Expo Modules matches
      // an enum whose constructor takes a single value by that value rather than by its name.
      type.isEnum -> type.enumConstants.first { (it as Enum<*>).name == value }
      type.isInstance(value) -> value
      else -> cast(value, type)
    }
  }

  private fun record(map: Map<*, *>, type: Class<*>): Any {
    val record = type.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
    var c: Class<*>? = type
    while (c != null) {
      for (field in c.declaredFields) {
        val key = field.getAnnotation(Field::class.java)?.key?.ifEmpty { field.name } ?: continue
        if (!map.containsKey(key)) continue
        field.isAccessible = true
        field.set(record, convert(map[key], field.genericType))
      }
      c = c.superclass
    }
    return record
  }

  private fun number(value: Any, type: Class<*>): Number = value as? Number ?: cast(value, type)

  private fun cast(value: Any, type: Type): Nothing =
    throw CodedException("ERR_ARGUMENT_CAST", "Cannot convert '$value' to $type", null)
}
