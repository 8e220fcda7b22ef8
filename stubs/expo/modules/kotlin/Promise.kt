/*
 * Stand-in for the Expo runtime's promise. The module settles it; the host reads the outcome
 * from [future]: the resolved value, or a CodedException with the rejection's code and message.
 */
package expo.modules.kotlin

import expo.modules.kotlin.exception.CodedException
import java.util.concurrent.CompletableFuture

class Promise {
    val future = CompletableFuture<Any?>()

    fun resolve(value: Any?) {
        future.complete(value)
    }

    fun reject(code: String, message: String?, cause: Throwable?) {
        reject(CodedException(code, message, cause))
    }

    fun reject(exception: CodedException) {
        future.completeExceptionally(exception)
    }
}
