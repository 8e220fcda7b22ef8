/*
 * Runs the module's Classic Bluetooth side against Robolectric shadows: status and permission
 * checks, the enable prompt, bonded devices, discovery, pairing, and SPP send and exchange. The
 * printer end of the RFCOMM socket is a Printer pipe installed as the socket's output stream; it
 * records each write's length and can throw from a chosen write on, while the socket's input
 * feeder plays the printer's replies. Broadcasts go to the application and the main looper is
 * idled, so the module's receivers run before each assertion. Some tests call SppConnection.open
 * directly with a private scheduler to check chunking, reading, and open timeouts.
 */
package vn.obmevio.labelprinter

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Parcel
import android.util.Base64
import java.io.IOException
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ClassicJobsTest {
    private val host = Host()
    private val adapter = host.adapter
    private val device = adapter.getRemoteDevice(ADDR)
    private val other = adapter.getRemoteDevice(OTHER)
    /**
     * Lazy, so it is created only in tests that touch it; its shadow's streams and connected state
     * stand for the module's link.
     */
    private val socket by lazy { device.createRfcommSocketToServiceRecord(SppConnection.SPP_UUID) }
    /**
     * Passed to SppConnection.open in the direct tests and shut down after each test.
     */
    private val timers = Executors.newSingleThreadScheduledExecutor()

    /** The printer's side of the socket: records every write, and can fail from a given write on. */
    private class Printer : PipedOutputStream() {
        // A 64 KiB buffer holds every byte written, so received can read it afterwards; a
        // PipedOutputStream blocks once the buffer is full, and the largest write here is 20000
        // bytes.
        val sink = PipedInputStream(1 shl 16).also { connect(it) }
        val chunks = CopyOnWriteArrayList<Int>()
        @Volatile var failAt = Int.MAX_VALUE

        override fun write(b: ByteArray, off: Int, len: Int) {
            // Counts writes, not bytes: with failAt 2 the first two chunks pass and every later
            // one throws.
            if (chunks.size >= failAt) throw IOException("link lost")
            chunks += len
            super.write(b, off, len)
        }

        // Returns only what is buffered now, without waiting for more.
        fun received(): ByteArray = sink.readNBytes(sink.available())
    }

    /**
     * Each call makes a fresh Printer and installs it as the socket's output stream.
     */
    private fun printer() = Printer().also { shadowOf(socket).setOutputStream(it) }

    private fun b64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)

    @Suppress("UNCHECKED_CAST")
    private fun send(address: String, size: Int, options: Map<String, Any> = emptyMap()) =
        host.call("send", address, b64(ByteArray(size) { it.toByte() }), options) as Map<String, Any?>

    /**
     * Idling the main looper runs the receivers the broadcast reached before the test goes on.
     */
    private fun broadcast(intent: Intent) {
        host.app.sendBroadcast(intent)
        host.idleMain()
    }

    private fun bond(d: BluetoothDevice, state: Int) = broadcast(
        Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, d).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state),
    )

    @After
    fun unload() {
        host.unload()
        timers.shutdownNow()
    }

    @Test
    fun statusReportsAdapterPermissionsAndBle() {
        val noContext = LabelPrinterModule().definition()
        assertEquals(
            listOf(false, false, false),
            listOf("isSupported", "isEnabled", "bleIsSupported").map { noContext.call(it).get() },
        )
        assertEquals(listOf(BLUETOOTH_SCAN, BLUETOOTH_CONNECT), noContext.call("missingPermissions").get())
        shadowOf(adapter).setEnabled(true)
        shadowOf(host.app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        // Granting only CONNECT leaves SCAN as the one missing permission.
        host.grant(BLUETOOTH_CONNECT)
        assertEquals(listOf(true, true, true), listOf("isSupported", "isEnabled", "bleIsSupported").map { host.call(it) })
        assertEquals(35, host.call("sdkInt"))
        assertEquals(listOf(BLUETOOTH_SCAN), host.call("missingPermissions"))
    }

    @Test
    fun requestEnableStartsThePromptAndReportsAdapterState() {
        assertEquals("ERR_BT_PERMISSION", host.rejection("requestEnable"))
        host.grant()
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        host.module.appContext.currentActivity = activity
        assertEquals(true, host.call("requestEnable"))
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).nextStartedActivity.action)
        for (state in listOf(BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_ON)) {
            broadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state))
        }
        assertEquals(listOf(mapOf("enabled" to false), mapOf("enabled" to true)), host.events("onAdapterStateChanged"))
    }

    @Test
    fun getBondedDevicesListsEveryPairedDevice() {
        assertEquals("ERR_BT_PERMISSION", host.rejection("getBondedDevices"))
        host.grant()
        val imaging = Parcel.obtain().apply { writeInt(0x0680); setDataPosition(0) }
        shadowOf(device).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(imaging))
        shadowOf(device).setName("Label")
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC)
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        shadowOf(other).setName("Phone")
        shadowOf(adapter).setBondedDevices(setOf(device, other))
        @Suppress("UNCHECKED_CAST")
        val byAddress = (host.call("getBondedDevices") as List<Map<String, Any?>>).associateBy { it["address"] }
        assertEquals(
            mapOf(
                "address" to ADDR, "name" to "Label", "bonded" to true, "rssi" to null, "type" to "classic",
                "majorClass" to BluetoothClass.Device.Major.IMAGING, "isPrinter" to true,
            ),
            byAddress[ADDR],
        )
        assertEquals(listOf("Phone", false, null, false), listOf("name", "bonded", "majorClass", "isPrinter").map { byAddress[OTHER]!![it] })
    }

    @Test
    fun discoveryReportsEachFoundDeviceThenFinishes() {
        host.grant()
        assertEquals(false, host.call("startDiscovery"))
        shadowOf(adapter).setEnabled(true)
        assertEquals(true, host.call("startDiscovery"))
        broadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_RSSI, (-52).toShort()))
        broadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, other))
        broadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        assertEquals(listOf(ADDR to -52, OTHER to null), host.events("onDeviceFound").map { it["address"] to it["rssi"] })
        assertEquals(1, host.events("onDiscoveryFinished").size)
        assertEquals(true, host.call("stopDiscovery"))
    }

    @Test
    fun pairWaitsForTheBondBroadcastOfItsDevice() {
        host.grant()
        assertEquals("failed", host.call("pair", "not an address", 30000))
        shadowOf(device).setCreatedBond(true)
        val result = host.js.call("pair", ADDR, 30000.0)
        bond(other, BluetoothDevice.BOND_BONDED)
        assertFalse(result.isDone)
        bond(device, BluetoothDevice.BOND_BONDED)
        assertEquals("bonded", result.get(1, TimeUnit.SECONDS))
        assertTrue(shadowOf(host.app).registeredReceivers.isEmpty())
    }

    @Test
    fun pairSettlesOnBondStateRefusalAndTimeout() {
        host.grant()
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        assertEquals("bonded", host.call("pair", ADDR, 0))
        assertEquals("failed", host.call("pair", OTHER, 0))
        val refused = adapter.getRemoteDevice("00:00:00:00:00:01")
        shadowOf(refused).setCreatedBond(true)
        val result = host.js.call("pair", refused.address, 0)
        // A BOND_NONE broadcast for the device being paired settles it as failed.
        bond(refused, BluetoothDevice.BOND_NONE)
        assertEquals("failed", result.get(1, TimeUnit.SECONDS))
        shadowOf(adapter.getRemoteDevice("00:00:00:00:00:02")).setCreatedBond(true)
        val started = System.currentTimeMillis()
        // With timeout 0 and no broadcast, the call still waits at least 5000 ms before failing.
        assertEquals("failed", host.js.call("pair", "00:00:00:00:00:02", 0).get(10, TimeUnit.SECONDS))
        assertTrue(System.currentTimeMillis() - started >= 5000)
    }

    @Test
    fun sendWritesEveryByteInChunksAndKeepsTheLink() {
        host.grant()
        val printer = printer()
        assertEquals(mapOf("ok" to true, "bytes" to 300, "reconnected" to false), send(ADDR, 300, mapOf("chunkSize" to 128.0)))
        assertEquals(listOf(128, 128, 44), printer.chunks)
        assertArrayEquals(ByteArray(300) { it.toByte() }, printer.received())
        assertTrue(socket.isConnected)
        // Undecodable data fails in the connect phase with nothing written.
        assertEquals(
            mapOf("ok" to false, "phase" to "connect", "error" to "Dữ liệu in không hợp lệ", "written" to 0),
            host.call("send", ADDR, "A", emptyMap<String, Any>()),
        )
    }

    @Test
    fun exchangeDrainsStaleInputThenReturnsTheReply() {
        host.grant()
        val printer = printer()
        assertEquals("ERR_BT_DATA", host.rejection("exchange", ADDR, "A", emptyMap<String, Any>()))
        val feeder = shadowOf(socket).inputStreamFeeder
        feeder.write(byteArrayOf(9, 9))
        val command = byteArrayOf(0x10, 0x04, 0x01)
        val reply = host.js.call("exchange", ADDR, b64(command), mapOf("readTimeoutMs" to 3000))
        assertArrayEquals(command, printer.sink.readNBytes(3))
        feeder.write(byteArrayOf(0x12, 0x34))
        assertEquals(b64(byteArrayOf(0x12, 0x34)), reply.get(5, TimeUnit.SECONDS))
    }

    @Test
    fun disconnectClosesTheLink() {
        host.grant()
        assertEquals(true, host.call("disconnect"))
        printer()
        send(ADDR, 10)
        assertTrue(socket.isConnected)
        assertEquals(true, host.call("disconnect"))
        assertFalse(socket.isConnected)
    }

    @Test
    fun unloadUnregistersReceiversClosesTheLinkAndBuildsNoBleGatt() {
        host.grant()
        shadowOf(adapter).setEnabled(true)
        host.call("startDiscovery")
        host.call("requestEnable")
        printer()
        send(ADDR, 10)
        assertEquals(2, shadowOf(host.app).registeredReceivers.size)
        host.unload()
        assertTrue(shadowOf(host.app).registeredReceivers.isEmpty())
        // The socket may close a moment after unload returns, so this polls for up to about a
        // second.
        repeat(100) { if (socket.isConnected) Thread.sleep(10) }
        assertFalse(socket.isConnected)
        // Reads the module's private field by reflection to see whether the BLE part was ever
        // created.
        val ble = LabelPrinterModule::class.java.getDeclaredField("bleLazy").apply { isAccessible = true }
        assertFalse((ble.get(host.module) as Lazy<*>).isInitialized())
    }

    @Test
    fun guardedFunctionsRefuseWithoutTheirGrants() {
        shadowOf(adapter).setEnabled(true)
        assertEquals("ERR_BT_PERMISSION", host.rejection("pair", ADDR, 0))
        assertEquals("ERR_BT_PERMISSION", host.rejection("exchange", ADDR, "AA==", emptyMap<String, Any>()))
        assertEquals(listOf("connect", 0), send(ADDR, 10).let { listOf(it["phase"], it["written"]) })
        host.grant(BLUETOOTH_CONNECT)
        assertEquals("ERR_BT_PERMISSION", host.rejection("startDiscovery"))
    }

    @Test
    fun writeAllClampsItsChunksAndCountsBytesBeforeAFailure() {
        host.grant()
        val printer = printer()
        val conn = SppConnection.open(adapter, ADDR, 1000, timers)
        conn.writeAll(ByteArray(200), 10, 0)
        conn.writeAll(ByteArray(20000), 100000, 0)
        assertEquals(listOf(64, 64, 64, 8, 16384, 3616), printer.chunks)
        // Lets two more writes pass, so the failure reports the 128 bytes of two 64-byte chunks.
        printer.failAt = printer.chunks.size + 2
        assertEquals(128, assertThrows(WriteFailure::class.java) { conn.writeAll(ByteArray(300), 64, 0) }.written)
    }

    @Test
    fun readResponseStopsAtMaxBytesOnQuietOrAtTheDeadline() {
        host.grant()
        val conn = SppConnection.open(adapter, ADDR, 1000, timers)
        val feeder = shadowOf(socket).inputStreamFeeder
        feeder.write(ByteArray(10) { it.toByte() })
        assertArrayEquals(byteArrayOf(0, 1, 2, 3), conn.readResponse(5000, 4))
        var started = System.currentTimeMillis()
        assertEquals(6, conn.readResponse(5000, 100).size)
        assertTrue(System.currentTimeMillis() - started < 1000)
        // A byte every 50 ms keeps the input from going quiet, so only the 300 ms deadline stops
        // the read, with fewer than all 20 bytes.
        val trickle = thread { repeat(20) { feeder.write(1); Thread.sleep(50) } }
        started = System.currentTimeMillis()
        assertTrue(conn.readResponse(300, 100).size in 1..19)
        assertTrue(System.currentTimeMillis() - started < 1000)
        trickle.join()
    }

    @Test
    fun openFallsThroughItsFactoriesAndFailsOnABadAddressOrItsDeadline() {
        host.grant()
        shadowOf(adapter).setEnabled(true)
        assertEquals(
            "Địa chỉ Bluetooth không hợp lệ: bad",
            assertThrows(IOException::class.java) { SppConnection.open(adapter, "bad", 1000, timers) }.message,
        )
        shadowOf(socket).blockConnect()
        val started = System.currentTimeMillis()
        assertEquals("hết thời gian kết nối", assertThrows(IOException::class.java) { SppConnection.open(adapter, ADDR, 1000, timers) }.message)
        assertTrue(System.currentTimeMillis() - started >= 1000)
        // This open succeeds through another factory while the shadowed socket stays unconnected.
        assertTrue(SppConnection.open(adapter, ADDR, 1000, timers).isConnected)
        assertFalse(socket.isConnected)
    }

    @Test
    fun sendReusesALiveLinkWithinKeepAliveAndReopensForAnotherPrinter() {
        host.grant()
        shadowOf(adapter).setEnabled(true)
        val printer = printer()
        send(ADDR, 10)
        send(ADDR.lowercase(), 10)
        assertEquals(20, printer.received().size)
        assertTrue(socket.isConnected)
        assertEquals(true, send(OTHER, 10)["ok"])
        assertFalse(socket.isConnected)
    }

    @Test
    fun sendRetriesOnceOnAFreshLinkWhenAReusedLinkFailsBeforeAnyByte() {
        host.grant()
        shadowOf(adapter).setEnabled(true)
        val printer = printer()
        send(ADDR, 10)
        printer.failAt = printer.chunks.size
        assertEquals(mapOf("ok" to true, "bytes" to 200, "reconnected" to true), send(ADDR, 200, mapOf("chunkSize" to 64)))
        assertFalse(socket.isConnected)
    }

    @Test
    fun sendReportsThePhaseAndBytesOfAFailure() {
        host.grant()
        printer().failAt = 2
        assertEquals(listOf(false, "write", 128), send(ADDR, 300, mapOf("chunkSize" to 64)).let { listOf(it["ok"], it["phase"], it["written"]) })
        assertFalse(socket.isConnected)
        // An unparsable address fails in the connect phase, and the error message includes the
        // address.
        val bad = send("bad", 10)
        assertEquals(listOf(false, "connect", 0), listOf(bad["ok"], bad["phase"], bad["written"]))
        assertTrue((bad["error"] as String).contains("không hợp lệ: bad"))
    }

    @Test
    fun oneShotSendClosesTheLink() {
        host.grant()
        printer()
        assertEquals(true, send(ADDR, 10, mapOf("keepAliveMs" to 0))["ok"])
        assertFalse(socket.isConnected)
    }

    @Test
    fun idleLinkClosesAfterItsKeepAlive() {
        host.grant()
        printer()
        send(ADDR, 10, mapOf("keepAliveMs" to 1000))
        assertTrue(socket.isConnected)
        Thread.sleep(1400)
        assertFalse(socket.isConnected)
    }

    @Test
    fun exchangeFailureDropsTheLinkAndRejects() {
        host.grant()
        printer().failAt = 0
        assertEquals("ERR_BT_EXCHANGE", host.rejection("exchange", ADDR, "EAQB", emptyMap<String, Any>()))
        assertFalse(socket.isConnected)
    }

    companion object {
        const val ADDR = "00:11:22:33:44:55"
        const val OTHER = "66:77:88:99:AA:BB"
    }
}
