// Stand-in for expo-modules-core (see README): turns JSON-like values (maps, lists, strings,
// numbers, booleans, null) into the Kotlin types that arguments, props and records declare.
package expo.modules.kotlin.types

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import kotlin.reflect.KType
import kotlin.reflect.javaType
import kotlin.reflect.typeOf

class TypeConverter<T>(private val type: KType) {
  /** The value as [type]; throws IllegalArgumentException when it has another shape. */
  @OptIn(ExperimentalStdlibApi::class)
  @Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
  fun convert(value: Any?, appContext: AppContext?): T? {
    require(value != null || type.isMarkedNullable) { "expected ${type}, got null" }
    return convertValue(value, type.javaType) as T?
  }
}

object TypeConverterProviderImpl

inline fun <reified T> TypeConverterProviderImpl.obtainTypeConverter(): TypeConverter<T> = TypeConverter(typeOf<T>())

private val numbers = mapOf<Class<*>, (Number) -> Any>(
  Int::class.javaObjectType to Number::toInt, Int::class.javaPrimitiveType!! to Number::toInt,
  Long::class.javaObjectType to Number::toLong, Long::class.javaPrimitiveType!! to Number::toLong,
  Double::class.javaObjectType to Number::toDouble, Double::class.javaPrimitiveType!! to Number::toDouble,
  Float::class.javaObjectType to Number::toFloat, Float::class.javaPrimitiveType!! to Number::toFloat,
)

internal fun convertValue(value: Any?, type: Type): Any? {
  if (value == null) return null
  if (type is WildcardType) return convertValue(value, type.upperBounds[0])
  val raw = (if (type is ParameterizedType) type.rawType else type) as? Class<*> ?: return value
  val args = (type as? ParameterizedType)?.actualTypeArguments ?: emptyArray()
  fun mismatch(): Nothing = throw IllegalArgumentException("expected ${raw.simpleName}, got ${value::class.java.simpleName}")
  return when {
    raw == Any::class.java -> value
    List::class.java.isAssignableFrom(raw) ->
      (value as? List<*> ?: mismatch()).map { convertValue(it, args.getOrElse(0) { Any::class.java }) }
    Map::class.java.isAssignableFrom(raw) ->
      (value as? Map<*, *> ?: mismatch()).mapValues { convertValue(it.value, args.getOrElse(1) { Any::class.java }) }
    Record::class.java.isAssignableFrom(raw) -> record(value as? Map<*, *> ?: mismatch(), raw)
    raw in numbers -> numbers.getValue(raw)(value as? Number ?: mismatch())
    raw == Boolean::class.javaPrimitiveType -> value as? Boolean ?: mismatch()
    raw.isInstance(value) -> value
    else -> mismatch()
  }
}

/** A new [raw] with each [Field] that the map holds set from it; the others keep their defaults. */
private fun record(map: Map<*, *>, raw: Class<*>): Any {
  val record = raw.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
  generateSequence<Class<*>>(raw) { it.superclass }.flatMap { it.declaredFields.asSequence() }
    .filter { it.isAnnotationPresent(Field::class.java) && map.containsKey(it.name) }
    .forEach { field ->
      val value = map[field.name]
      // A null leaves a primitive field at its default, as an omitted key does.
      if (value != null || !field.type.isPrimitive) {
        field.isAccessible = true
        field.set(record, convertValue(value, field.genericType))
      }
    }
  return record
}
