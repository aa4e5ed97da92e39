package expo.modules.callkittelecom.conversations

/** @docs:api {"module":"callkit-telecom","section":"media","kind":"MediaPermissionStatus","values":[{"value":"granted","description":"OS access is available."},{"value":"denied","description":"The user or OS policy blocks access."},{"value":"undetermined","description":"The permission has not been resolved."}]} */
enum class MediaPermissionStatus(val value: String) {
    /**
     * The value strings are what callers receive, so renaming one changes the wire output.
     */
    GRANTED("granted"),
    DENIED("denied"),
    UNDETERMINED("undetermined")
}
