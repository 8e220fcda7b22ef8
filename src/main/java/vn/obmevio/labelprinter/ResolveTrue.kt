/*
 * Callback adapter that resolves its promise with true when invoked.
 */
package vn.obmevio.labelprinter

import expo.modules.kotlin.Promise

/** Luôn resolve(true). */
internal class ResolveTrue(private val promise: Promise) : () -> Unit {
  override fun invoke() { promise.resolve(true) }
}
