package expo.modules.callkittelecom.conversations

/**
 * Chooses when media is provisioned: placing a call or answering one.
 */
enum class MediaProvisionRoute {
    /** Provision for an outgoing call. */
    OUTGOING,

    /** Provision as the incoming call is answered. */
    ANSWER
}
