package expo.modules.callkittelecom.conversations

/** @docs:api {"module":"callkit-telecom","section":"actions","kind":"NativeActionOrigin","values":[{"value":"app","description":"The app initiated the action."},{"value":"system","description":"The system initiated the action."}]} */
enum class NativeActionOrigin(val wireValue: String) { APP("app"), SYSTEM("system") }
