/*
 * Parses the androidNativeMedia option into an enum: null or "none" gives NONE, and any other
 * unknown string throws IllegalStateException.
 */
package expo.modules.callkittelecom.conversations

enum class AndroidNativeMedia {
    NONE,
    LIVEKIT;

    companion object {
        fun from(value: String?): AndroidNativeMedia =
            when (value) {
                null, "none" -> NONE
                "livekit" -> LIVEKIT
                else -> error("androidNativeMedia must be livekit or none")
            }
    }
}
