package expo.modules.callkittelecom.conversations

internal data class NativePrewarmFailure(
    val stage: NativePrewarmStage,
    val errorType: String,
)
