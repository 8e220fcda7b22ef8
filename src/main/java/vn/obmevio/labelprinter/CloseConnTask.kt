/*
 * Runnable that closes the module's connection and resolves nothing.
 */
package vn.obmevio.labelprinter

/** Đóng kết nối. */
internal class CloseConnTask(private val module: LabelPrinterModule) : Runnable {
  override fun run() { module.closeConn() }
}
