/*
 * Reads the ready SIM's operator code and turns a dial code into a tel: URI for the platform
 * dialer; any failure becomes null or false instead of an exception.
 */
package app.phone.nativebridge

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.telephony.TelephonyManager

/**
 * Reads the active SIM operator and hands codes to the platform dialer
 * rather than sending them.
 */
internal object PhoneCarrierSetup {
  fun simMccMnc(context: Context): String? = runCatching {
    val feature = if (Build.VERSION.SDK_INT >= 33)
      PackageManager.FEATURE_TELEPHONY_SUBSCRIPTION else PackageManager.FEATURE_TELEPHONY
    if (!context.packageManager.hasSystemFeature(feature)) return null
    val telephony = context.getSystemService(TelephonyManager::class.java) ?: return null
    if (telephony.simState != TelephonyManager.SIM_STATE_READY) return null
    // Accepts only 5 or 6 digits, the MCC plus a two- or three-digit MNC; an empty or other
    // operator string gives null.
    telephony.simOperator.orEmpty().takeIf { it.matches(Regex("[0-9]{5,6}")) }
  }.getOrNull()

  fun openDialer(context: Context, code: String): Boolean {
    val uri = dialUri(code)?.let { Uri.parse(it) } ?: return false
    return runCatching {
      // NEW_TASK lets a non-Activity context start the dialer; a throw, such as no app handling
      // ACTION_DIAL, returns false.
      context.startActivity(Intent(Intent.ACTION_DIAL, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      true
    }.getOrDefault(false)
  }

  /**
   * '#' becomes %23 so the URI does not read it as a fragment start: "*123#" gives "tel:*123%23".
   */
  fun dialUri(code: String): String? =
    code.takeIf { it.matches(Regex("[0-9*#+]{1,64}")) }?.replace("#", "%23")?.let { "tel:$it" }
}
