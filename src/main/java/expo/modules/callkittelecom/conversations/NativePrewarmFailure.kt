/*
 * Pairs a NativePrewarmStage with an errorType string; being a data class gives value equality and
 * copy.
 */
package expo.modules.callkittelecom.conversations

data class NativePrewarmFailure(
    val stage: NativePrewarmStage,
    val errorType: String,
)
