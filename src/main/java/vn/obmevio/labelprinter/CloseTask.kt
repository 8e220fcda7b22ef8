/*
 * Runnable that closes the module's connection, then always resolves true.
 */
package vn.obmevio.labelprinter

import expo.modules.kotlin.Promise

/** Đóng kết nối in Bluetooth rồi resolve(true). */
internal class CloseTask(
  private val module: LabelPrinterModule,
  private val promise: Promise
) : Runnable {
  override fun run() {
    module.closeConn()
    promise.resolve(true)
  }
}
