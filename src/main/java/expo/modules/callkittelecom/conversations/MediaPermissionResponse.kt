/*
 * Holds one media permission result and flattens it into a string-keyed map. The companion's from
 * combines a raw grant flag, a reported status and an ask-again flag into one consistent response.
 */
package expo.modules.callkittelecom.conversations

/** @docs:api {"module":"callkit-telecom","section":"media","kind":"MediaPermissionResponse","members":[{"name":"status","type":"MediaPermissionStatus"},{"name":"granted","type":"boolean"},{"name":"canAskAgain","type":"boolean"},{"name":"expires","type":"'never'"}]} */
data class MediaPermissionResponse(
    val status: MediaPermissionStatus,
    val canAskAgain: Boolean
) {
    /**
     * Computed from status on every read, so it can never disagree with it.
     */
    val granted: Boolean
        get() = status == MediaPermissionStatus.GRANTED

    fun wire(): Map<String, Any> = mapOf(
        "status" to status.value,
        "granted" to granted,
        "canAskAgain" to canAskAgain,
        "expires" to "never"
    )

    companion object {
        // A granted or undetermined permission always reports that it can be asked again.
        fun from(
            granted: Boolean,
            expoStatus: MediaPermissionStatus,
            canAskAgain: Boolean
        ): MediaPermissionResponse = MediaPermissionResponse(
            status = when {
                // The grant flag wins over the reported status, so granted=true with a DENIED
                // status still yields GRANTED. Any other non-undetermined status becomes DENIED.
                granted -> MediaPermissionStatus.GRANTED
                expoStatus == MediaPermissionStatus.UNDETERMINED -> MediaPermissionStatus.UNDETERMINED
                else -> MediaPermissionStatus.DENIED
            },
            canAskAgain = granted || expoStatus == MediaPermissionStatus.UNDETERMINED || canAskAgain
        )
    }
}
