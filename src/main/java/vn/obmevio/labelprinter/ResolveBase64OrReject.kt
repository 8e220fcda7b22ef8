/*
 * Callback that resolves non-null reply bytes as base64 without line breaks, so an empty array
 * resolves as an empty string; null bytes reject with ERR_BLE_EXCHANGE.
 */
package vn.obmevio.labelprinter

import android.util.Base64
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException

/** Phản hồi byte → resolve base64, lỗi → reject. */
internal class ResolveBase64OrReject(private val promise: Promise) : (ByteArray?, String?) -> Unit {
  override fun invoke(bytes: ByteArray?, error: String?) {
    if (bytes != null) promise.resolve(Base64.encodeToString(bytes, Base64.NO_WRAP))
    else promise.reject(CodedException("ERR_BLE_EXCHANGE", error ?: "máy in không trả lời", null))
  }
}
