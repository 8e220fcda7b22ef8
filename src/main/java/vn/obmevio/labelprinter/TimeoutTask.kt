/*
 * Runnable that reports the result string "timeout" to the finish callback.
 */
package vn.obmevio.labelprinter

/** Timeout → finish("timeout"). */
internal class TimeoutTask(private val finish: (String) -> Unit) : Runnable {
  override fun run() { finish("timeout") }
}
