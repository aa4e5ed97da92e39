/*
 * Turns a loosely typed map into an input owner, or null when the map is null or any field fails
 * its check.
 */
package app.phone.nativebridge

internal data class PhoneContactsInputOwner(
  val inputTicket: String,
  val inputGeneration: Long,
  val rendererTicket: String,
  val scope: String
) {
  companion object {
    fun decode(value: Map<String, Any?>?): PhoneContactsInputOwner? {
      if (value == null) return null
      // The generation must come through safeInteger and be positive, and each string field must
      // be a non-empty String; any failing field makes the whole result null.
      val generation = PhoneDirectorySession.safeInteger(value["inputGeneration"])
        ?.takeIf { it > 0L }
        ?: return null
      return PhoneContactsInputOwner(
        inputTicket = (value["inputTicket"] as? String)?.takeIf { it.isNotEmpty() } ?: return null,
        inputGeneration = generation,
        rendererTicket = (value["rendererTicket"] as? String)?.takeIf { it.isNotEmpty() } ?: return null,
        scope = (value["scope"] as? String)?.takeIf { it.isNotEmpty() } ?: return null
      )
    }
  }
}
