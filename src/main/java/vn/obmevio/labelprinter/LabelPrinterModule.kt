/*
 * Reads the Bluetooth device carried in an Intent's extras, picking the lookup call by Android
 * version.
 */
package vn.obmevio.labelprinter

import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Build

internal fun Intent.deviceExtra(): BluetoothDevice? =
  if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
    getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
  } else {
    @Suppress("DEPRECATION")
    getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
  }
