/*
 * Tags a decoded call push as incoming or ended.
 */
package expo.modules.callkittelecom.conversations

sealed interface DecodedCallPush {
    data class Incoming(val push: IncomingCallPush) : DecodedCallPush
    data class Ended(val push: EndedCallPush) : DecodedCallPush
}
