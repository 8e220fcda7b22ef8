/*
 * Callback that resolves with a non-null map, or else rejects with ERR_BLE_CONNECT and the error
 * text, using a default message when that text is null.
 */
package vn.obmevio.labelprinter

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException

/** Có map kết quả → resolve, không có → reject. */
internal class ResolveMapOrReject(private val promise: Promise) : (Map<String, Any>?, String?) -> Unit {
  override fun invoke(result: Map<String, Any>?, error: String?) {
    if (result != null) promise.resolve(result) else promise.reject(CodedException("ERR_BLE_CONNECT", error ?: "không kết nối được", null))
  }
}
