/*
 * Runnable that runs the module's doSend for one address and resolves the promise with whatever
 * doSend returns.
 */
package vn.obmevio.labelprinter

import android.bluetooth.BluetoothAdapter
import expo.modules.kotlin.Promise

/**
 * Gửi dữ liệu qua doSend rồi resolve kết quả.
 */
internal class SendTask(
  private val promise: Promise,
  private val module: LabelPrinterModule,
  private val adapter: BluetoothAdapter,
  private val address: String,
  private val data: ByteArray,
  private val options: SendOptions
) : Runnable {
  override fun run() {
    // The value doSend returns is passed through unchanged as the result.
    promise.resolve(module.doSend(adapter, address, data, options))
  }
}
