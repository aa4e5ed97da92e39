package app.phone.nativebridge

import android.content.Context

/**
 * Answer from an in-app surface: run the lifecycle answer with the chosen
 * option, then notify the caller.
 */
internal suspend fun answerFromSurface(
    context: Context,
    id: String,
    choice: PhoneV2AnswerChoice,
    onAnswered: () -> Unit,
) {
    PhoneV2Calls.answerFromApp(context, id, choice)
    onAnswered()
}
