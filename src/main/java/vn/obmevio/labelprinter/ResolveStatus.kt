/*
 * Callback that always resolves and never rejects, packing ok, written and a possibly null error
 * into one map.
 */
package vn.obmevio.labelprinter

import expo.modules.kotlin.Promise

/** Resolve map ok/written/error trực tiếp. */
internal class ResolveStatus(private val promise: Promise) : (Boolean, Int, String?) -> Unit {
  override fun invoke(ok: Boolean, written: Int, error: String?) {
    promise.resolve(mapOf("ok" to ok, "written" to written, "error" to error))
  }
}
