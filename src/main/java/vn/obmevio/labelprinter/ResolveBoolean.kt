/*
 * Callback adapter that forwards a boolean result straight to its promise.
 */
package vn.obmevio.labelprinter

import expo.modules.kotlin.Promise

/** Helper resolve Boolean. */
internal class ResolveBoolean(private val promise: Promise) : (Boolean) -> Unit {
  override fun invoke(result: Boolean) { promise.resolve(result) }
}
