/*
 * Zero-argument callback that resolves the promise with true on each call.
 */
package vn.obmevio.labelprinter

import expo.modules.kotlin.Promise

/** Luôn resolve(true). */
internal class ResolveTrueLater(private val promise: Promise) : () -> Unit {
  override fun invoke() { promise.resolve(true) }
}
