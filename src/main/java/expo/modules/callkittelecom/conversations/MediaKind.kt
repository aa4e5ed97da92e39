/*
 * Pairs each media kind with its string value.
 */
package expo.modules.callkittelecom.conversations

enum class MediaKind(
    val value: String
) {
    MICROPHONE("microphone"),
    CAMERA("camera");

    companion object {
        /**
         * Matching is exact and case-sensitive, so "Camera" or an empty string throws
         * ConversationFailure with invalid_arguments.
         */
        fun parse(value: String): MediaKind =
            MediaKind.entries.firstOrNull { it.value == value }
                ?: throw ConversationFailure("invalid_arguments")
    }
}
