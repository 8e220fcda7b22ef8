/*
 * Receiver that reports the pairing outcome for one address to finish as "bonded" or "none", and
 * ignores other broadcasts and devices.
 */
package vn.obmevio.labelprinter

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Lắng nghe BOND_STATE_CHANGED của đúng địa chỉ (so MAC không phân biệt hoa thường). */
internal class BondStateReceiver(
  private val address: String,
  private val finish: (String) -> Unit
) : BroadcastReceiver() {
  override fun onReceive(ctx: Context?, intent: Intent?) {
    if (intent?.action != BluetoothDevice.ACTION_BOND_STATE_CHANGED) return
    val device = intent.deviceExtra() ?: return
    if (!device.address.equals(address, ignoreCase = true)) return
    // Missing extras default to ERROR, which matches no branch below.
    val state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR)
    val prev = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR)
    when {
      state == BluetoothDevice.BOND_BONDED -> finish("bonded")
      // None counts only when it follows BONDING, so a failed pairing reports none, while BONDING
      // itself calls nothing.
      state == BluetoothDevice.BOND_NONE && prev == BluetoothDevice.BOND_BONDING -> finish("none")
    }
  }
}
