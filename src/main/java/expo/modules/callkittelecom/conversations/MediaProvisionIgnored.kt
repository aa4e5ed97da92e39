package expo.modules.callkittelecom.conversations

/** @docs:api {"module":"callkit-telecom","section":"media","kind":"MediaProvisionIgnored","values":[{"value":"nativeMediaDisabled","description":"Media automation is disabled."},{"value":"unknownConversation","description":"The conversation is unknown."},{"value":"terminal","description":"The conversation has ended."},{"value":"alreadyHasSession","description":"Another media session is already owned."},{"value":"notRinging","description":"The conversation is not ringing."}]} */
enum class MediaProvisionIgnored(val reason: String) {
    /**
     * The constant names differ from their reason strings, and only the reason is sent.
     */
    DISABLED("nativeMediaDisabled"),
    UNKNOWN("unknownConversation"),
    TERMINAL("terminal"),
    OWNED("alreadyHasSession"),
    NOT_RINGING("notRinging")
}
