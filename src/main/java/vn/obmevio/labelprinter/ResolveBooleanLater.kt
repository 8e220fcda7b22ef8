/*
 * Callback that passes its boolean argument unchanged to the promise as the result.
 */
package vn.obmevio.labelprinter

import expo.modules.kotlin.Promise

/** Helper resolve Boolean. */
internal class ResolveBooleanLater(private val promise: Promise) : (Boolean) -> Unit {
  override fun invoke(result: Boolean) { promise.resolve(result) }
}
