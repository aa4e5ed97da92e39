/*
 * Two ways to answer, each paired with its action string in surfaceAction.
 */
package app.phone.nativebridge

enum class PhoneV2AnswerChoice(val surfaceAction: String) {
    JOIN("join"),
    LISTEN("listen"),
}
