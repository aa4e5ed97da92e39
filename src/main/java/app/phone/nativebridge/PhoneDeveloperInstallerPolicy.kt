/*
 * Allows an installer pair only when it is non-null and neither entry is in the store set.
 */
package app.phone.nativebridge

object PhoneDeveloperInstallerPolicy {
  private val stores = setOf("com.android.vending", "com.amazon.venezia")

  fun allowed(source: Pair<String?, String?>?): Boolean =
    source != null && source.first !in stores && source.second !in stores
}
