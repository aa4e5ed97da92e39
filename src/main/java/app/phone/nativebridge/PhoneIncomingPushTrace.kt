package app.phone.nativebridge

import java.security.MessageDigest

class PhoneIncomingPushTrace(
	callId: String?,
	invitationId: String?,
	deviceId: String?,
	token: String?,
) {
	/**
	 * Null identifiers are omitted; an all-null trace yields an empty string, which line() skips.
	 */
	private val identity =
		listOf(
				"callSha256" to callId,
				"invitationSha256" to invitationId,
				"deviceSha256" to deviceId,
				"tokenSha256" to token,
			)
			.mapNotNull { (name, value) ->
				value?.let { "$name=${fingerprint(it)}" }
			}
			.joinToString(separator = " ")

	fun line(
		stage: Stage,
		reason: Rejection? = null,
		priority: Int? = null,
		originalPriority: Int? = null,
	): String =
		listOf(
				"phone_incoming_push",
				"stage=${stage.name.lowercase()}",
				identity.takeIf(String::isNotEmpty),
				reason?.let { "reason=${it.name.lowercase()}" },
				priority?.let { "priority=$it" },
				originalPriority?.let { "originalPriority=$it" },
			)
			.filterNotNull()
			.joinToString(" ")

	/**
	 * Names are logged in lowercase, so renaming a constant changes the log output.
	 */
	enum class Stage {
		FCM_RECEIVED,
		ALERT_HANDLED,
		PARSE_ACCEPTED,
		PARSE_REJECTED,
		REJECTED,
		PRESENTING,
		PRESENTED,
		PRESENTATION_FAILED,
		ACTIVITY_FOCUSED,
	}

	enum class Rejection {
		UNSUPPORTED_ANDROID,
		EXPIRED_INVITATION,
		CALL_ACTIVE,
		ENROLLMENT_MISSING,
		ENROLLMENT_INVALID,
		ACCOUNT_MISMATCH,
		DEVICE_MISMATCH,
		ALREADY_FINISHED,
		DUPLICATE_OR_PENDING,
	}

	/**
	 * 32 digest bytes become 64 lowercase hex characters.
	 */
	private fun fingerprint(value: String): String =
		MessageDigest.getInstance("SHA-256")
			.digest(value.toByteArray(Charsets.UTF_8))
			.joinToString(separator = "") { byte -> "%02x".format(byte) }
}
