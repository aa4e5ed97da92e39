/*
 * Maps a native failure code to the camel-case value used in snapshots. from returns null for a
 * null or unknown code.
 */
package expo.modules.callkittelecom.conversations

enum class NativeAnswerFailureReason(
    val nativeValue: String,
    val value: String,
) {
    PUBLISH_PERMISSION_NOT_GRANTED("PUBLISH_PERMISSION_NOT_GRANTED", "publishPermissionNotGranted"),
    PREJOIN_CLOSE_FAILED("PREJOIN_CLOSE_FAILED", "prejoinCloseFailed");

    companion object {
        fun from(value: String?) = entries.firstOrNull { it.nativeValue == value }
    }
}
