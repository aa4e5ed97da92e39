/*
 * Validates a keypad press: exactly one character from 0-9, * or #, then an existing call, then a
 * connected call, with each failure stopping the checks.
 */
package app.phone.nativebridge

public object PhoneKeypad {
	public fun requireReady(
		digit: String,
		hasCall: Boolean,
		connected: Boolean,
	) {
		// A bad digit throws IllegalArgumentException. The two checks below throw
		// IllegalStateException.
		require(digit.matches(Regex("""[0-9*#]"""))) { "Use 0-9, * or # on the keypad." }
		check(hasCall) { "There is no call for the keypad." }
		check(connected) { "Wait until the call connects to use the keypad." }
	}
}
