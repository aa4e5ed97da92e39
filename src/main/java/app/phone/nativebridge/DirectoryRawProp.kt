package app.phone.nativebridge

import java.util.LinkedHashMap

/** Presence-typed view of one raw prop: absent, malformed, or a string-keyed field map. */
sealed interface DirectoryRawProp {
  /** Field absent or null. */
  data object Absent : DirectoryRawProp
  /** Supplied but not a map with string keys. */
  data object Malformed : DirectoryRawProp
  /** A present map with string keys; the values are kept as supplied. */
  data class Fields(val values: Map<String, Any?>) : DirectoryRawProp

  companion object {
    /**
     * null maps to Absent, a non-map to Malformed, and a map to Fields in its own iteration order.
     */
    fun decode(value: Any?): DirectoryRawProp {
      if (value == null) return Absent
      if (value !is Map<*, *>) return Malformed
      val fields = LinkedHashMap<String, Any?>()
      for ((k, v) in value) {
        // A single non-String key rejects the whole map rather than dropping that entry.
        if (k !is String) return Malformed
        fields[k] = v
      }
      return Fields(fields)
    }
  }
}
