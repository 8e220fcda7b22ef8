/*
 * Test helper: the BLE printer's side of GATT. Robolectric's GATT shadow, which also logs each
 * accepted write with its type and each subscription, in order, and can grant a given MTU or
 * reject one packet.
 */
package vn.obmevio.labelprinter

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBluetoothGatt

@Implements(BluetoothGatt::class)
class PrinterGatt : ShadowBluetoothGatt() {
    @RealObject
    private lateinit var real: BluetoothGatt
    val log = CopyOnWriteArrayList<String>()
    val packets = CopyOnWriteArrayList<ByteArray>()
    @Volatile var attempts = 0
    var grantedMtu = 247
    var rejectAt = -1

    @Implementation
    override fun requestMtu(mtu: Int): Boolean {
        gattCallback.onMtuChanged(real, grantedMtu, BluetoothGatt.GATT_SUCCESS)
        return true
    }

    @Implementation(minSdk = 33)
    override fun writeCharacteristic(c: BluetoothGattCharacteristic, value: ByteArray, writeType: Int): Int {
        attempts++
        if (packets.size == rejectAt) {
            rejectAt = -1
            gattCallback.onCharacteristicWrite(real, c, BluetoothGatt.GATT_WRITE_NOT_PERMITTED)
            return BluetoothGatt.GATT_SUCCESS
        }
        val result = super.writeCharacteristic(c, value, writeType)
        if (result == BluetoothGatt.GATT_SUCCESS) {
            packets += value.copyOf()
            log += "write $writeType"
        }
        return result
    }

    @Implementation(minSdk = 33)
    override fun writeDescriptor(d: BluetoothGattDescriptor, value: ByteArray): Int {
        log += "subscribe"
        return super.writeDescriptor(d, value)
    }
}
