/*
 * Stand-in for the Expo runtime's coded exception: a rejection's code beside its message.
 */
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String?, cause: Throwable?) :
    Exception(message, cause)
