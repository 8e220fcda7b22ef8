/*
 * Runnable that writes a command and reads the printer's reply over one connection, then resolves
 * the reply as single-line base64 or rejects on any I/O failure.
 */
package vn.obmevio.labelprinter

import android.bluetooth.BluetoothAdapter
import android.util.Base64
import expo.modules.kotlin.Promise
import java.io.IOException

/**
 * Gửi lệnh rồi đọc phản hồi trên cùng kết nối, trả base64.
 */
internal class ExchangeTask(
  private val module: LabelPrinterModule,
  private val adapter: BluetoothAdapter,
  private val address: String,
  private val options: ExchangeOptions,
  private val data: ByteArray,
  private val promise: Promise
) : Runnable {
  override fun run() {
    try {
      val conn = module.obtain(adapter, address, options.connectTimeoutMs, 8000)
      // Input is drained before writing so that bytes already waiting are not read back as this
      // command's reply.
      conn.drainInput()
      conn.writeAll(data, 256, 0)
      val resp = conn.readResponse(options.readTimeoutMs, options.maxBytes)
      module.scheduleIdleClose(8000)
      promise.resolve(Base64.encodeToString(resp, Base64.NO_WRAP))
    } catch (e: IOException) {
      module.closeConn()
      promise.reject("ERR_BT_CONNECT", "Không kết nối được máy in Bluetooth: ${e.message}", e)
    }
  }
}
