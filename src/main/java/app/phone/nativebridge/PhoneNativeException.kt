/*
 * Wraps a code and message in Expo's CodedException, with an optional cause.
 */
package app.phone.nativebridge

import expo.modules.kotlin.exception.CodedException

class PhoneNativeException(code: String, message: String, cause: Throwable? = null) :
    CodedException(code, message, cause)
