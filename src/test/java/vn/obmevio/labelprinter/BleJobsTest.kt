/*
 * Runs the module's BLE functions against a Robolectric GATT whose service, granted MTU and
 * connection outcome each test sets up, with PrinterGatt as the gatt's shadow exposing packets,
 * attempts, rejectAt and a log of writes and subscriptions. Each test calls a module function by
 * name through Host and inspects the result or future. It moves Robolectric's clock with advance
 * and waits with settle or until, so timeouts, retries and reply windows are hit at exact
 * millisecond boundaries. Events the module emits are read back per name with host.events.
 */
package vn.obmevio.labelprinter

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
import android.bluetooth.BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
import android.bluetooth.BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.util.Base64
import java.time.Duration
import java.util.UUID
import java.util.concurrent.Future
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PrinterGatt::class])
class BleJobsTest {
    /**
     * JUnit builds a fresh instance for each test, so each test gets its own Host, device and
     * characteristics.
     */
    private val host = Host()
    private val device = host.adapter.getRemoteDevice(ADDR)
    private val service = BluetoothGattService(UUID.fromString(SVC), BluetoothGattService.SERVICE_TYPE_PRIMARY)
    /**
     * Advertising both write properties is what connect reports as the props list write, writeNR.
     */
    private val write = BluetoothGattCharacteristic(UUID.fromString(WRITE), PROPERTY_WRITE or PROPERTY_WRITE_NO_RESPONSE, 0)
    private val notify = BluetoothGattCharacteristic(UUID.fromString(NOTIFY), PROPERTY_READ or PROPERTY_NOTIFY, 0)
    /**
     * Set by the connection interceptor when the module connects, and read later by the test body
     * and its helpers.
     */
    @Volatile private var gatt: BluetoothGatt? = null
    /**
     * When false, the connection is never confirmed, so bleConnect stays pending until its own
     * timeout.
     */
    private var connects = true
    /**
     * Copied into the shadow at each connection; with 247 the module reports maxWrite 244, three
     * less.
     */
    private var grantedMtu = 247
    /**
     * Only usable after a connection has set gatt.
     */
    private val printer get() = Shadow.extract<PrinterGatt>(gatt)

    init {
        host.grant()
        shadowOf(host.adapter).setEnabled(true)
        notify.addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0))
        // Characteristics are added in write, notify, indicate order, and connect lists them in
        // that same order.
        service.addCharacteristic(write)
        service.addCharacteristic(notify)
        service.addCharacteristic(BluetoothGattCharacteristic(UUID.fromString(INDICATE), PROPERTY_INDICATE, 0))
        // Runs on every connectGatt: it keeps the gatt, makes the service discoverable, sets the
        // MTU the printer grants, and confirms the link only when connects is true.
        shadowOf(device).setGattConnectionInterceptor { g ->
            gatt = g
            shadowOf(g).addDiscoverableService(service)
            Shadow.extract<PrinterGatt>(g).grantedMtu = grantedMtu
            if (connects) shadowOf(g).notifyConnection(ADDR)
        }
    }

    @After
    fun unload() = host.unload()

    /**
     * Each int is cut to its low 8 bits before encoding, so b64(0x10, 0x04) encodes two bytes.
     */
    private fun b64(vararg bytes: Int) = Base64.encodeToString(ByteArray(bytes.size) { bytes[it].toByte() }, Base64.NO_WRAP)

    /**
     * Moves Robolectric's system clock without sleeping, so work the module scheduled against that
     * clock becomes due.
     */
    private fun advance(ms: Long) = ShadowSystemClock.advanceBy(Duration.ofMillis(ms))

    /**
     * Polls at most 300 times with 10 ms sleeps, about 3 s, then asserts, so a condition that
     * never holds fails instead of hanging.
     */
    private fun until(condition: () -> Boolean) {
        repeat(300) { if (!condition()) Thread.sleep(10) }
        assertTrue(condition())
    }

    @Suppress("UNCHECKED_CAST")
    private fun connect() = host.call("bleConnect", ADDR, 5000) as Map<String, Any>

    /**
     * Returns the call's future without waiting, so a test can act while the write is still
     * running.
     */
    private fun bleWrite(chunks: List<String>, options: Map<String, Any> = emptyMap()) =
        host.js.call("bleWrite", ADDR, SVC, WRITE, chunks, options)

    /**
     * Writes to WRITE and collects the reply from NOTIFY, both in the SVC service.
     */
    private fun bleExchange(data: String, options: Map<String, Any> = emptyMap()) =
        host.js.call("bleExchange", ADDR, SVC, WRITE, SVC, NOTIFY, data, options)

    /**
     * Plays a notification from the printer by invoking the module's registered GATT callback
     * directly; needs gatt to be set.
     */
    private fun notifyReply(vararg bytes: Int) =
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt!!, notify, ByteArray(bytes.size) { bytes[it].toByte() })

    /** A round trip through BleGatt's thread, so that everything posted before it has run. */
    private fun settle() = host.call("bleStopScan")

    /**
     * Bounds every wait on a module future to 5 s.
     */
    private fun result(future: Future<Any?>) = future.get(5, java.util.concurrent.TimeUnit.SECONDS)

    /**
     * Builds the scan result from raw advertising bytes, so each test spells out the exact records
     * the module parses.
     */
    private fun scanResult(address: String, rssi: Int, vararg adv: Int) = ScanResult(
        host.adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(ByteArray(adv.size) { adv[it].toByte() }), rssi, 0L,
    )

    @Test
    fun knownDevicesListTheRememberedPrintersNewestFirst() {
        assertEquals(emptyList<Any>(), host.call("bleGetKnownDevices"))
        host.call("bleRememberDevice", ADDR)
        host.call("bleRememberDevice", OTHER.lowercase())
        assertEquals(listOf(mapOf("address" to OTHER, "name" to ""), mapOf("address" to ADDR, "name" to "")), host.call("bleGetKnownDevices"))
    }

    @Test
    fun knownDevicesKeepTheScannedNameNoDuplicatesAtMostTenAndSurviveBadData() {
        shadowOf(host.adapter.bluetoothLeScanner).addScanResult(scanResult(ADDR, -40, 0x04, 0x09, 'L'.code, 'P'.code, '1'.code))
        host.call("bleStartScan", 5000)
        // Remembering 00 to 0A, then ADDR, then 0A again: 0A moves to the front without a
        // duplicate, and the ten-entry cap drops 00 and 01.
        for (i in 0 until 11) host.call("bleRememberDevice", "00:00:00:00:00:%02X".format(i))
        host.call("bleRememberDevice", ADDR)
        host.call("bleRememberDevice", "00:00:00:00:00:0A")
        @Suppress("UNCHECKED_CAST")
        val known = host.call("bleGetKnownDevices") as List<Map<String, String>>
        assertEquals(listOf("00:00:00:00:00:0A", ADDR) + (9 downTo 2).map { "00:00:00:00:00:%02X".format(it) }, known.map { it["address"] })
        assertEquals("LP1", known[1]["name"])
        // Unparsable JSON under the stored key yields an empty list instead of an error.
        host.app.getSharedPreferences("tv_label_printer", Context.MODE_PRIVATE).edit().putString("ble_known", "{not json").commit()
        assertEquals(emptyList<Any>(), host.call("bleGetKnownDevices"))
    }

    @Test
    fun scanReportsEachResultThenFinishesOnce() {
        val scanner = shadowOf(host.adapter.bluetoothLeScanner)
        scanner.addScanResult(scanResult(ADDR, -40, 0x03, 0x03, 0xF0, 0x18, 0x03, 0x09, 'P'.code, '1'.code))
        scanner.addScanResult(scanResult(OTHER, -70, 0x03, 0x09, 'H'.code, 'R'.code))
        assertEquals(true, host.call("bleStartScan", 5000))
        assertEquals(true, host.call("bleStopScan"))
        // Sorted by address, since the two results may be reported in either order.
        assertEquals(
            listOf(
                mapOf("address" to ADDR, "name" to "P1", "rssi" to -40, "isPrinter" to true),
                mapOf("address" to OTHER, "name" to "HR", "rssi" to -70, "isPrinter" to false),
            ),
            host.events("onBleDeviceFound").sortedBy { it["address"] as String },
        )
        // A second stop returns false and adds no second finished event.
        assertEquals(false, host.call("bleStopScan"))
        assertEquals(1, host.events("onBleScanFinished").size)
        shadowOf(host.adapter).setEnabled(false)
        assertEquals(false, host.call("bleStartScan", 5000))
    }

    @Test
    fun scanTimeoutEndsTheScanWithOneEvent() {
        // A 500 ms scan is still running after 999 ms but has ended after 1000 ms, so it lasts at
        // least a second; one finished event comes from the stop and one from the timeout.
        assertEquals(true, host.call("bleStartScan", 500))
        advance(999)
        assertEquals(true, host.call("bleStopScan").also { host.call("bleStartScan", 500) })
        advance(1000)
        assertEquals(false, host.call("bleStopScan"))
        assertEquals(2, host.events("onBleScanFinished").size)
    }

    @Test
    fun connectReportsTheWriteSizeAndCharacteristics() {
        // An unparsable address rejects with the connect error code.
        assertEquals("ERR_BLE_CONNECT", host.rejection("bleConnect", "nonsense", 5000))
        val link = connect()
        assertEquals(244, link["maxWrite"])
        assertEquals(
            listOf(listOf("write", "writeNR"), listOf("read", "notify"), listOf("indicate")),
            (link["characteristics"] as List<*>).map { (it as Map<*, *>)["props"] },
        )
        assertEquals(mapOf("service" to SVC, "uuid" to WRITE, "props" to listOf("write", "writeNR")), (link["characteristics"] as List<*>)[0])
    }

    @Test
    fun connectFloorsTheWriteSizeAndRediscoversALinkedPrinter() {
        // With an MTU of 20 the reported size stays 20 rather than 17, and a second connect reuses
        // the one gatt instead of opening another.
        grantedMtu = 20
        assertEquals(20, connect()["maxWrite"])
        assertEquals(20, connect()["maxWrite"])
        assertEquals(1, shadowOf(device).bluetoothGatts.size)
    }

    @Test
    fun connectRefusesASecondPendingConnectAndTimesOut() {
        connects = false
        val pending = host.js.call("bleConnect", ADDR, 2000)
        assertEquals("ERR_BLE_CONNECT", host.rejection("bleConnect", ADDR, 2000))
        assertFalse(pending.isDone)
        advance(2000)
        until { pending.isDone }
        assertTrue(shadowOf(gatt).isClosed)
        assertEquals(listOf(mapOf("address" to ADDR)), host.events("onBleDisconnected"))
    }

    @Test
    fun linkLostFromThePrinterFailsThePendingJob() {
        connect()
        val exchange = bleExchange(b64(1))
        until { printer.packets.size == 1 }
        shadowOf(gatt).notifyDisconnection(ADDR)
        settle()
        assertTrue(exchange.isCompletedExceptionally)
        assertEquals(listOf(mapOf("address" to ADDR)), host.events("onBleDisconnected"))
    }

    @Test
    fun writeSendsEveryChunkInOrder() {
        connect()
        assertEquals(mapOf("ok" to false, "written" to 0, "error" to "Dữ liệu in không hợp lệ"), result(bleWrite(listOf(b64(1), "A"))))
        assertEquals(mapOf("ok" to true, "written" to 6, "error" to null), result(bleWrite(listOf(b64(1, 2), b64(3, 4, 5), b64(6)))))
        assertEquals(listOf(listOf(1, 2), listOf(3, 4, 5), listOf(6)), printer.packets.map { p -> p.map { it.toInt() } })
        assertEquals(List(3) { "write $WRITE_TYPE_NO_RESPONSE" }, printer.log)
    }

    @Test
    fun writeCountsOnlyConfirmedPacketsWhenThePrinterRejectsOne() {
        connect()
        printer.rejectAt = 2
        val status = result(bleWrite(listOf(b64(1, 2), b64(3, 4, 5), b64(6), b64(7)))) as Map<*, *>
        assertEquals(listOf(false, 5), listOf(status["ok"], status["written"]))
    }

    @Test
    fun writeRetriesABusyStackAndFailsAfterTheStallTime() {
        connect()
        shadowOf(gatt).setWriteCharacteristicResult(201)
        val retried = bleWrite(listOf(b64(1), b64(2)))
        until { printer.attempts >= 1 }
        settle()
        shadowOf(gatt).setWriteCharacteristicResult(0)
        advance(5)
        assertEquals(mapOf("ok" to true, "written" to 2, "error" to null), result(retried))
        shadowOf(gatt).setWriteCharacteristicResult(201)
        // With stallMs 1000 the retries are still going at 999 ms and fail by 1009 ms.
        val stalled = bleWrite(listOf(b64(1)), mapOf("stallMs" to 1000))
        until { printer.attempts >= 4 }
        advance(999)
        settle()
        assertFalse(stalled.isDone)
        advance(10)
        assertEquals(mapOf("ok" to false, "written" to 0, "error" to "máy in không nhận thêm dữ liệu"), result(stalled))
    }

    @Test
    fun writeAcknowledgesByTheLastPacketOrARead() {
        connect()
        result(bleWrite(listOf(b64(1), b64(2), b64(3)), mapOf("ack" to mapOf("mode" to "write"))))
        assertEquals(listOf(WRITE_TYPE_NO_RESPONSE, WRITE_TYPE_NO_RESPONSE, WRITE_TYPE_DEFAULT).map { "write $it" }, printer.log)
        notify.value = byteArrayOf(0x55)
        val acked = bleWrite(listOf(b64(4)), mapOf("ack" to mapOf("mode" to "read", "service" to SVC, "uuid" to NOTIFY)))
        assertEquals(mapOf("ok" to true, "written" to 1, "error" to null), result(acked))
        assertArrayEquals(byteArrayOf(0x55), shadowOf(gatt).latestReadBytes)
    }

    @Test
    fun exchangeSubscribesSendsAndCollectsTheNotifiedReply() {
        assertEquals("ERR_BLE_EXCHANGE", host.rejection("bleExchange", ADDR, SVC, WRITE, SVC, NOTIFY, b64(1), emptyMap<String, Any>()))
        connect()
        shadowOf(gatt).allowCharacteristicNotification(notify)
        val reply = bleExchange(b64(0x10, 0x04))
        until { printer.packets.size == 1 }
        assertEquals(listOf("subscribe", "write $WRITE_TYPE_NO_RESPONSE"), printer.log)
        assertEquals(mapOf("ok" to false, "written" to 0, "error" to "đang gửi lệnh in khác"), result(bleWrite(listOf(b64(1)))))
        notifyReply(0x12)
        notifyReply(0x34, 0x56)
        settle()
        // The reply is still open 100 ms after the last notification and complete 30 ms later, and
        // it joins all notified bytes in order.
        advance(100)
        settle()
        assertFalse(reply.isDone)
        advance(30)
        assertArrayEquals(byteArrayOf(0x12, 0x34, 0x56), result(reply) as ByteArray)
    }

    @Test
    fun exchangeCapsTheReplyAndSendsEvenWithoutASubscription() {
        connect()
        val capped = bleExchange(b64(1), mapOf("maxBytes" to 2))
        until { printer.packets.size == 1 }
        assertEquals(listOf("write $WRITE_TYPE_NO_RESPONSE"), printer.log)
        notifyReply(7, 8, 9)
        // maxBytes 2 cuts the notified 7, 8, 9 to 7, 8 and completes at once.
        assertArrayEquals(byteArrayOf(7, 8), result(capped) as ByteArray)
        val silent = bleExchange(b64(2), mapOf("readTimeoutMs" to 500))
        until { printer.packets.size == 2 }
        // With no reply, the 500 ms read timeout completes with an empty array rather than
        // failing.
        advance(500)
        assertArrayEquals(ByteArray(0), result(silent) as ByteArray)
    }

    @Test
    fun disconnectClosesTheLinkAndReportsIt() {
        assertEquals(null, host.call("bleDisconnect"))
        assertEquals(emptyList<Any>(), host.events("onBleDisconnected"))
        connect()
        assertEquals(null, host.call("bleDisconnect"))
        assertTrue(shadowOf(gatt).isClosed)
        assertEquals(listOf(mapOf("address" to ADDR)), host.events("onBleDisconnected"))
    }

    companion object {
        const val ADDR = "00:11:22:33:44:55"
        const val OTHER = "66:77:88:99:AA:BB"
        const val SVC = "49535343-FE7D-4AE5-8FA9-9FAFD205E455"
        const val WRITE = "49535343-8841-43F4-A8D4-ECBE34729BB3"
        const val NOTIFY = "49535343-1E4D-4BD9-BA61-23C647249616"
        const val INDICATE = "49535343-ACA3-481C-91EC-D85E28A60318"
    }
}
