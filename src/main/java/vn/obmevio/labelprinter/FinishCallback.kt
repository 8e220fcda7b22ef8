/*
 * Runs once: the first invocation cancels the timer without interrupting it, unregisters the
 * receiver if one is set, then resolves the promise with the result.
 */
package vn.obmevio.labelprinter

import android.content.BroadcastReceiver
import android.content.Context
import expo.modules.kotlin.Promise
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

/** Chỉ chạy một lần: huỷ timer, gỡ receiver rồi resolve result. */
internal class FinishCallback(
  private val done: AtomicBoolean,
  private val timer: Ref.ObjectRef<ScheduledFuture<*>>,
  private val receiver: Ref.ObjectRef<BroadcastReceiver>,
  private val promise: Promise,
  private val context: Context
) : (String) -> Unit {
  override fun invoke(result: String) {
    // compareAndSet admits only the first caller, so a timeout racing a bond event cannot resolve
    // twice.
    if (done.compareAndSet(false, true)) {
      timer.element?.cancel(false)
      receiver.element?.let { r ->
        try { context.unregisterReceiver(r) } catch (_: Exception) { }
      }
      promise.resolve(result)
    }
  }
}
