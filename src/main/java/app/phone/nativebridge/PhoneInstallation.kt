/*
 * Keeps a random 32-byte proof in a no-backup file, created on first use, and derives a stable
 * device id from it.
 */
package app.phone.nativebridge

import android.content.Context
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom

internal object PhoneInstallation {
	private const val FILE = "phone-installation-proof"

	/**
	 * Synchronized so that two calls made at the same time on first use cannot write different
	 * proofs.
	 */
	@Synchronized
	fun proof(context: Context): String {
		val path = PhoneNoBackupFile(context, FILE)
		// Contents of any other length are replaced with a fresh proof.
		path.read()?.takeIf { it.size == 32 }?.let {
			return Base64.encodeToString(it, Base64.NO_WRAP)
		}
		val bytes = ByteArray(32).also(SecureRandom()::nextBytes)
		path.write(bytes)
		return Base64.encodeToString(bytes, Base64.NO_WRAP)
	}

	fun deviceId(context: Context): String {
		val digest =
			MessageDigest.getInstance("SHA-256").digest(proof(context).toByteArray(Charsets.UTF_8))
		// The result is "device_" followed by 64 hex characters of the SHA-256 of the Base64 text.
		return "device_${digest.joinToString(separator = "") { "%02x".format(it) }}"
	}
}
