/*
 * Scans for, connects to and talks to BLE printers over GATT. Every public call and every stack
 * callback is reposted onto one HandlerThread, so the fields below are only touched from that
 * thread and in posting order. connect opens or reuses a link, asks for a larger MTU, discovers
 * services and reports the characteristics and the usable write size. write streams packets one at
 * a time, each waiting for its write callback, with optional pacing, delay and a final
 * acknowledgement. exchange writes one command and collects notification bytes until silence or a
 * byte cap. Every job ends exactly once through its finish method, and closeGatt fails all pending
 * jobs when the link goes away.
 */
package vn.obmevio.labelprinter

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.ParcelUuid
import java.io.ByteArrayOutputStream
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

// GATT backend for BLE printers. Every GATT call and every callback runs on one
// background HandlerThread, which also keeps the state serialized. Results go out
// through the `done` callbacks, unsolicited events through `emit`.
class BleGatt(
    private val context: () -> Context?,
    private val adapter: () -> BluetoothAdapter?,
    private val emit: (event: String, data: Map<String, Any?>) -> Unit
) {
    companion object {
        /**
         * MTU asked for once the link is up. The 3-byte ATT header is subtracted in onServices, so
         * a granted 247 gives 244-byte writes.
         */
        private const val REQUEST_MTU = 247
        /**
         * SharedPreferences file and key that hold the recently used printers as a JSON array of
         * address/name objects.
         */
        private const val PREFS = "tv_label_printer"
        private const val KNOWN_KEY = "ble_known"
        /**
         * The stored list keeps at most this many entries, with the newest first.
         */
        private const val MAX_KNOWN = 10

        /**
         * Client configuration descriptor that exchange writes to switch on notify or indicate for
         * the reply characteristic.
         */
        private val CCCD: UUID =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        // Advertised services that mark a device as a printer.
        private val PRINTER_SERVICES: Set<ParcelUuid> = setOf(
            sig("18F0"),
            ParcelUuid.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455"),
            ParcelUuid.fromString("E7810A71-73AE-499D-8C15-FAA9AEF0C3F2"),
            ParcelUuid.fromString("38EB4A80-C570-11E3-9507-0002A5D5C51B"),
            sig("FF00")
        )

        /**
         * Expands a 16-bit short form into a full 128-bit UUID on the Bluetooth base UUID.
         */
        private fun sig(short: String): ParcelUuid =
            ParcelUuid.fromString("0000$short-0000-1000-8000-00805F9B34FB")
    }

    /**
     * The thread is started at construction and is quit only by shutdown. Every Runnable and timer
     * below runs on it.
     */
    private val thread = HandlerThread("tv-label-ble").apply { start() }
    private val handler = Handler(thread.looper)

    /**
     * State of the single pending connect. mtuAsked makes sure requestMtu is issued only once,
     * even if the connected state is reported again.
     */
    private class ConnectJob(
        val address: String,
        val done: (Map<String, Any>?, String?) -> Unit
    ) {
        var mtuAsked = false
        // Timeout Runnable, removed by finishConnect so that it cannot fire after the job has
        // ended.
        var timer: Runnable? = null
    }

    // One write followed by collecting the reply from a notify/indicate characteristic.
    private class ExchangeJob(
        val write: BluetoothGattCharacteristic,
        val notify: BluetoothGattCharacteristic,
        val data: ByteArray,
        val withResponse: Boolean,
        val readTimeoutMs: Long,
        val maxBytes: Int,
        val done: (ByteArray?, String?) -> Unit
    ) {
        /**
         * Becomes true only when the command write is issued. onChanged ignores notifications that
         * arrive before that, so earlier traffic never counts as the reply.
         */
        var sent = false
        /**
         * Notification payloads, appended in arrival order.
         */
        val received = ByteArrayOutputStream()
        var timer: Runnable? = null
    }

    /**
     * State of a packet stream. inFlight blocks pump while a packet's write callback is awaited,
     * and awaitingRead blocks it during the final ack read.
     */
    private class WriteJob(
        val characteristic: BluetoothGattCharacteristic,
        val packets: List<ByteArray>,
        val withResponse: Boolean,
        val ackWrite: Boolean,
        val ackRead: BluetoothGattCharacteristic?,
        val delayMs: Long,
        val rate: Double, // 0 = not paced
        val stallMs: Long,
        val done: (Boolean, Int, String?) -> Unit
    ) {
        var index = 0        // set only after the write reports success
        /**
         * Bytes confirmed by successful write callbacks. This count is reported to done on failure
         * as well as on success.
         */
        var written = 0
        var inFlight = false
        /**
         * Size of the pending packet. It is added to written only when the write callback reports
         * success.
         */
        var inFlightSize = 0
        var awaitingRead = false
        var busySince = 0L // first time the stack started refusing this write
        var stall: Runnable? = null
        /**
         * The bucket size is the larger of the biggest packet and 30 ms worth of rate, so every
         * packet can fit once the bucket is full. Example: 244-byte packets at 20000 B/s give
         * max(244, 600) = 600 bytes.
         */
        val burst = maxOf((packets.maxOfOrNull { it.size } ?: 0).toDouble(), rate * 0.03)
        /**
         * The bucket starts full, so the first packets go out without waiting.
         */
        var tokens = burst
        var refilledAt = System.nanoTime()
    }

    /**
     * Scan callbacks only repost to the handler. A scan failure ends the scan the same way a
     * timeout does.
     */
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            handler.post { onFound(result) }
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            handler.post { for (r in results) onFound(r) }
        }

        override fun onScanFailed(errorCode: Int) {
            handler.post { finishScan() }
        }
    }

    // All callbacks execute on `thread`.
    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            handler.post { onState(g, status, newState) }
        }

        // A successful result stores the granted MTU; a failed one leaves mtu at 23. Either way a
        // pending connect goes on to service discovery.
        override fun onMtuChanged(g: BluetoothGatt, newMtu: Int, status: Int) {
            handler.post {
                // Callbacks from an earlier link that has since been closed fail this identity
                // check and are dropped.
                if (g !== gatt) return@post
                if (status == BluetoothGatt.GATT_SUCCESS) mtu = newMtu
                if (connectJob != null) discover(g)
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            handler.post { onServices(g, status) }
        }

        override fun onCharacteristicWrite(
            g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int
        ) {
            handler.post { onWrite(g, c, status) }
        }

        override fun onCharacteristicRead(
            g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int
        ) {
            // The delivered value is not used. onRead only checks which characteristic answered
            // and whether an ack read is awaited.
            handler.post { onRead(g, c, status) }
        }

        @Suppress("DEPRECATION")
        override fun onCharacteristicRead(
            g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int
        ) {
            if (Build.VERSION.SDK_INT >= 33) return // the SDK33 override above delivers it
            handler.post { onRead(g, c, status) }
        }

        override fun onCharacteristicChanged(
            g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray
        ) {
            val bytes = value.copyOf() // producer may reuse the array
            handler.post { onChanged(g, c, bytes) }
        }

        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            if (Build.VERSION.SDK_INT >= 33) return
            // The older API exposes the bytes on the characteristic object. They are copied before
            // posting so the next notification cannot overwrite them; a null value becomes an
            // empty array.
            val bytes = c.value?.copyOf() ?: ByteArray(0)
            handler.post { onChanged(g, c, bytes) }
        }

        override fun onDescriptorWrite(
            g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int
        ) {
            // Only a pending exchange subscribing to its notify characteristic cares about this
            // event. Success sends the command; failure ends the exchange with empty bytes and no
            // error, so the command is never sent.
            handler.post {
                val job = exchangeJob ?: return@post
                if (g !== gatt || d.characteristic !== job.notify) return@post
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    finishExchange(job, ByteArray(0), null) // treat as silent
                } else {
                    sendExchange(job)
                }
            }
        }
    }

    /**
     * Filled by onFound and read by remember, so a saved entry gets the name seen during scanning.
     */
    private val names = HashMap<String, String>() // address → BLE device name
    private var scanning = false
    private var scanTimer: Runnable? = null

    /**
     * The current link. Comparing a callback's BluetoothGatt with this field by identity is how
     * stale callbacks are recognised.
     */
    private var gatt: BluetoothGatt? = null
    private var linkedAddress: String? = null
    private var connectJob: ConnectJob? = null
    /**
     * 23 is the default ATT MTU. It is reset whenever a link is opened or closed.
     */
    private var mtu = 23

    /**
     * At most one of writeJob and exchangeJob is set: write and exchange each refuse to start
     * while the other runs.
     */
    private var writeJob: WriteJob? = null
    private var exchangeJob: ExchangeJob? = null

    // --- known devices ---

    fun knownDevices(): List<Map<String, String>> {
        // Runs on the caller's thread, not through the handler. A missing context or a missing key
        // gives an empty list.
        val raw = context()?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            ?.getString(KNOWN_KEY, null) ?: return emptyList()
        return try {
            val array = JSONArray(raw)
            (0 until array.length()).map { i ->
                val o = array.getJSONObject(i)
                // Entries without an address come out as empty strings and are removed by the
                // filter below.
                mapOf(
                    "address" to o.optString("address"),
                    "name" to o.optString("name")
                )
            }.filter { it["address"]!!.isNotEmpty() }
        } catch (e: Exception) {
            // Unparseable stored JSON yields an empty list instead of throwing.
            emptyList()
        }
    }

    fun remember(address: String, done: () -> Unit) {
        handler.post {
            // Uppercased to match the keys that onFound writes into names and the addresses stored
            // earlier.
            val addr = address.uppercase()
            val prefs = context()?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            if (prefs != null) {
                val current = knownDevices()
                // The name comes from this session's scan first, then from the previously stored
                // entry, and is otherwise empty.
                val name = names[addr] ?: current.find { it["address"] == addr }?.get("name") ?: ""
                // Puts this device first and drops its older entry, so the list stays
                // most-recent-first without duplicates. With 10 stored entries and a new address,
                // the oldest entry falls off.
                val entries = (listOf(mapOf("address" to addr, "name" to name))
                        + current.filter { it["address"] != addr }).take(MAX_KNOWN)
                val array = JSONArray()
                entries.forEach { array.put(JSONObject(it)) }
                prefs.edit().putString(KNOWN_KEY, array.toString()).apply()
            }
            // done is called even when there is no context and nothing was saved.
            done()
        }
    }

    // --- scan ---

    private fun onFound(r: ScanResult) {
        // Results posted before stopScanner ran, but handled after it, are dropped here.
        if (!scanning) return
        val device = r.device ?: return
        val addr = device.address.uppercase()
        // Prefer the advertised name, fall back to the cached device name.
        val name = r.scanRecord?.deviceName?.takeIf { it.isNotBlank() }
            ?: try { device.name } catch (e: SecurityException) { null }
        // Only non-blank names are cached, so a later result without a name does not erase a known
        // one.
        if (!name.isNullOrBlank()) names[addr] = name
        val uuids = r.scanRecord?.serviceUuids ?: emptyList()
        // isPrinter is true when any advertised service UUID is in PRINTER_SERVICES. Devices
        // without such a UUID are still reported.
        emit("onBleDeviceFound", mapOf(
            "address" to addr,
            "name" to name,
            "rssi" to r.rssi,
            "isPrinter" to uuids.any { PRINTER_SERVICES.contains(it) }
        ))
    }

    fun startScan(timeoutMs: Int, done: (Boolean) -> Unit) {
        handler.post {
            val adapter = adapter()
            val scanner = try {
                adapter?.bluetoothLeScanner
            } catch (e: SecurityException) { null }
            // Reports false when there is no adapter, when it is off, or when the scanner is
            // unavailable or refused by a SecurityException.
            if (adapter == null || !adapter.isEnabled || scanner == null) {
                return@post done(false)
            }
            // A restart stops the running scan without emitting onBleScanFinished.
            if (scanning) stopScanner()
            val settings = ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build()
            try {
                // Unfiltered, full power.
                scanner.startScan(null, settings, scanCallback)
            } catch (e: SecurityException) {
                return@post done(false)
            }
            scanning = true
            scanTimer = Runnable { finishScan() }
            // The timeout is clamped: 500 becomes 1000 ms and 120000 becomes 60000 ms. On expiry
            // finishScan emits onBleScanFinished.
            handler.postDelayed(scanTimer!!, timeoutMs.coerceIn(1000, 60_000).toLong())
            done(true)
        }
    }

    fun stopScan(done: (Boolean) -> Unit) {
        handler.post {
            // done reports whether a scan was actually running when the stop request was handled.
            val wasScanning = scanning
            finishScan()
            done(wasScanning)
        }
    }

    /**
     * Stops the scan silently, while finishScan also emits the event. The timer is removed even
     * when no scan is running.
     */
    private fun stopScanner() {
        scanTimer?.let { handler.removeCallbacks(it) }
        scanTimer = null
        if (!scanning) return
        scanning = false
        try {
            adapter()?.bluetoothLeScanner?.stopScan(scanCallback)
        } catch (e: Exception) { // SecurityException, IllegalStateException
        }
    }

    private fun finishScan() {
        // This guard makes onBleScanFinished fire once per scan, whether the scan ended by
        // timeout, failure, stop or connect.
        if (!scanning) return
        stopScanner()
        emit("onBleScanFinished", emptyMap())
    }

    // --- connect ---

    fun connect(address: String, timeoutMs: Int, done: (Map<String, Any>?, String?) -> Unit) {
        handler.post {
            val adapter = adapter()
                ?: return@post done(null, "máy không có Bluetooth")
            if (!adapter.isEnabled)
                return@post done(null, "Bluetooth trên điện thoại đang tắt")
            val ctx = context()
                ?: return@post done(null, "ứng dụng chưa sẵn sàng")
            val addr = address.uppercase()
            if (!BluetoothAdapter.checkBluetoothAddress(addr))
                return@post done(null, "địa chỉ máy in không hợp lệ")
            // A second connect while one is pending is rejected, not queued.
            if (connectJob != null) return@post done(null, "đang kết nối máy khác")

            finishScan()
            // Switching to a different printer closes the old link first. That also fails any
            // running write or exchange and emits onBleDisconnected for the old address.
            if (gatt != null && linkedAddress != addr) closeGatt("đổi máy in")
            val job = ConnectJob(addr, done)
            connectJob = job
            // The timeout closes the link before failing the job, so a connection that completes
            // late does not stay open.
            job.timer = Runnable {
                if (connectJob === job) {
                    closeGatt("hết thời gian kết nối")
                    finishConnect(job, null, "hết thời gian kết nối")
                }
            }
            // Clamped like the scan timeout, to between 1 and 60 seconds.
            handler.postDelayed(job.timer!!, timeoutMs.coerceIn(1000, 60_000).toLong())

            // When the address is already linked, connecting and the MTU request are skipped. mtu
            // keeps its earlier value, so maxWrite reflects the size negotiated before.
            if (gatt != null && linkedAddress == addr) {
                discover(gatt!!) // already linked: only rediscover the services
                return@post
            }
            val device = try {
                adapter.getRemoteDevice(addr)
            } catch (e: IllegalArgumentException) {
                return@post finishConnect(job, null, "địa chỉ máy in không hợp lệ")
            }
            // A fresh link starts at the default MTU until onMtuChanged reports a larger one.
            mtu = 23
            gatt = try {
                device.connectGatt(ctx, false, callback, BluetoothDevice.TRANSPORT_LE)
            } catch (e: SecurityException) {
                null
            }
            linkedAddress = addr
            // If connectGatt returns null or throws, the connect fails at once through
            // finishConnect, which also cancels the timer.
            if (gatt == null) {
                linkedAddress = null
                finishConnect(job, null,
                    "không mở được kết nối BLE (quyền \"Thiết bị lân cận\")")
            }
        }
    }

    private fun onState(g: BluetoothGatt, status: Int, newState: Int) {
        if (g !== gatt) {
            // a stale link that is no longer the current one
            try { g.close() } catch (e: Exception) {}
            return
        }
        // Only a pending connect reacts to a successful connection. The MTU is requested once, and
        // discovery then continues from onMtuChanged.
        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            val job = connectJob ?: return
            if (!job.mtuAsked) {
                job.mtuAsked = true
                val asked = try { g.requestMtu(REQUEST_MTU) } catch (e: SecurityException) { false }
                if (!asked) discover(g) // mtu stays 23
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // A disconnect closes the link and fails every job, with a reason that includes the
            // status code when the status is not success. A connected state with an error status
            // is ignored; the connect timer handles that case.
            closeGatt(
                if (status == BluetoothGatt.GATT_SUCCESS) "máy in ngắt kết nối"
                else "mất kết nối (mã $status)"
            )
        }
    }

    /**
     * Called after the MTU step, or directly for a link that already exists.
     */
    private fun discover(g: BluetoothGatt) {
        try {
            // Ask the link layer for high throughput.
            g.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
        } catch (e: Exception) {
        }
        // When discovery cannot be started, the pending connect fails at once; otherwise
        // onServices continues it.
        val started = try { g.discoverServices() } catch (e: SecurityException) { false }
        if (!started) connectJob?.let { finishConnect(it, null, "không đọc được dịch vụ BLE của máy in") }
    }

    /**
     * Discovery results matter only while a connect is pending.
     */
    private fun onServices(g: BluetoothGatt, status: Int) {
        val job = connectJob ?: return
        if (g !== gatt) return
        val services = g.services ?: emptyList()
        // A failed discovery or an empty service list closes the link and fails the connect.
        if (status != BluetoothGatt.GATT_SUCCESS || services.isEmpty()) {
            closeGatt("máy in không cho biết dịch vụ BLE")
            return finishConnect(job, null, "máy in không cho biết dịch vụ BLE")
        }
        val characteristics = ArrayList<Map<String, Any>>()
        // Flattens every characteristic into service UUID, characteristic UUID and property names,
        // all uppercase. The caller picks write and notify targets from these strings and passes
        // them back to write and exchange.
        for (service in services) {
            for (c in service.characteristics ?: emptyList()) {
                val props = c.properties
                val propNames = ArrayList<String>()
                if (props and BluetoothGattCharacteristic.PROPERTY_READ != 0) propNames.add("read")
                if (props and BluetoothGattCharacteristic.PROPERTY_WRITE != 0) propNames.add("write")
                if (props and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0)
                    propNames.add("writeNR")
                if (props and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) propNames.add("notify")
                if (props and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0) propNames.add("indicate")
                characteristics.add(mapOf(
                    "service" to service.uuid.toString().uppercase(),
                    "uuid" to c.uuid.toString().uppercase(),
                    "props" to propNames
                ))
            }
        }
        // maxWrite is mtu minus 3, but never below 20: an MTU of 247 gives 244 and an MTU of 23
        // gives 20.
        finishConnect(job, mapOf(
            "maxWrite" to maxOf(mtu - 3, 20),
            "characteristics" to characteristics
        ), null)
    }

    private fun finishConnect(
        job: ConnectJob, link: Map<String, Any>?, error: String?
    ) {
        // The identity guard makes completion happen once. Later calls from the timer, closeGatt
        // or callbacks do nothing.
        if (connectJob !== job) return
        connectJob = null
        job.timer?.let { handler.removeCallbacks(it) }
        job.done(link, error)
    }

    // --- disconnect / link loss ---

    private fun closeGatt(reason: String) {
        // Fields are cleared before the job callbacks run, so those callbacks and any late stack
        // callbacks see no link.
        val g = gatt
        val address = linkedAddress
        gatt = null
        linkedAddress = null
        mtu = 23
        // Exceptions are swallowed so that failing the jobs below still happens.
        if (g != null) {
            try { g.disconnect() } catch (e: Exception) {}
            try { g.close() } catch (e: Exception) {}
        }
        // Every outstanding call is failed, otherwise their callbacks would dangle.
        connectJob?.let { finishConnect(it, null, reason) }
        writeJob?.let { finishWrite(it, false, reason) }
        exchangeJob?.let { finishExchange(it, null, reason) }
        // The event is emitted only when an address was linked, so closing a second time emits
        // nothing.
        if (address != null) {
            emit("onBleDisconnected", mapOf("address" to address))
        }
    }

    /**
     * Any pending job's done callback is invoked with the disconnect reason before this done.
     */
    fun disconnect(done: () -> Unit) {
        handler.post {
            closeGatt("đã ngắt kết nối")
            done()
        }
    }

    // --- write ---

    private fun find(service: String, uuid: String): BluetoothGattCharacteristic? {
        // Without a link this returns null, which callers report as a disconnected printer.
        val g = gatt ?: return null
        return try {
            // Returns null when the service or the characteristic is missing on the linked device.
            g.getService(UUID.fromString(service))?.getCharacteristic(UUID.fromString(uuid))
        } catch (e: IllegalArgumentException) {
            null // bad UUID string
        }
    }

    fun write(
        address: String, service: String, uuid: String,
        packets: List<ByteArray>, withResponse: Boolean, delayMs: Int, rateBytesPerSec: Int,
        stallMs: Int, ackMode: String, ackService: String, ackUuid: String,
        done: (Boolean, Int, String?) -> Unit
    ) {
        handler.post {
            // The address must match the linked address, ignoring case.
            val characteristic = if (linkedAddress == address.uppercase())
                find(service, uuid) else null
            if (gatt == null || characteristic == null)
                return@post done(false, 0, "máy in đã ngắt kết nối")
            if (writeJob != null || exchangeJob != null)
                return@post done(false, 0, "đang gửi lệnh in khác")
            // ackMode "write" sends the last packet with response. ackMode "read" looks up the ack
            // characteristic; if it is not found, the job finishes without a read. Any other mode
            // means no ack. stallMs is at least 1000, and negative delay or rate become 0.
            writeJob = WriteJob(
                characteristic, packets, withResponse, ackWrite = ackMode == "write",
                ackRead = if (ackMode == "read") find(ackService, ackUuid) else null,
                delayMs = delayMs.coerceAtLeast(0).toLong(),
                rate = rateBytesPerSec.coerceAtLeast(0).toDouble(),
                stallMs = stallMs.coerceAtLeast(1000).toLong(),
                done = done
            )
            // The stall clock starts before the first packet is sent.
            touch(writeJob!!)
            pump(writeJob!!)
        }
    }

    // Anti-hang: if the job makes no progress for stallMs the caller gets an error
    // instead of blocking forever.
    private fun touch(job: WriteJob) {
        // Each call replaces the previous stall Runnable, so the deadline is stallMs after the
        // latest progress.
        job.stall?.let { handler.removeCallbacks(it) }
        job.stall = Runnable {
            if (writeJob === job)
                finishWrite(job, false, "máy in không nhận thêm dữ liệu")
        }
        handler.postDelayed(job.stall!!, job.stallMs)
    }

    /**
     * job.written reports the bytes confirmed so far, including on failure.
     */
    private fun finishWrite(job: WriteJob, ok: Boolean, error: String?) {
        if (writeJob !== job) return
        writeJob = null
        job.stall?.let { handler.removeCallbacks(it) }
        job.done(ok, job.written, error)
    }

    private fun pump(job: WriteJob) {
        // Delayed pumps from pacing, retries or delayMs can fire while a packet is in flight or
        // after the job ended. This guard makes them return without doing anything.
        if (writeJob !== job || job.inFlight || job.awaitingRead) return
        val g = gatt ?: return finishWrite(job, false, "máy in đã ngắt kết nối")

        if (job.index >= job.packets.size) {
            val ack = job.ackRead
            // With no ack characteristic, or with an empty packet list, the job succeeds at once
            // and no read is made.
            if (ack == null || job.packets.isEmpty()) return finishWrite(job, true, null)
            // All packets are written: one read of the ack characteristic confirms them.
            job.awaitingRead = true
            // Restarts the clock, so the ack read gets a full stallMs of its own.
            touch(job)
            // A read that cannot be started fails the job.
            if (!try { g.readCharacteristic(ack) } catch (e: SecurityException) { false })
                finishWrite(job, false, "không đọc được xác nhận từ máy in")
            return
        }

        val packet = job.packets[job.index]
        // Identifies the packet that ackWrite forces to be written with response.
        val last = job.index == job.packets.size - 1
        // With ackMode "write" the last packet is always written with response.
        val response = job.withResponse || (last && job.ackWrite)
        // WRITE_TYPE_DEFAULT is a write with response.
        val writeType = if (response) BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            else BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE

        // Token-bucket pacing of no-response writes when a rate is given. A packet
        // larger than the current tokens waits until the bucket has refilled.
        if (!response && job.rate > 0) {
            // Refills tokens at rate bytes per second, capped at burst. Example: at 10000 B/s, 5
            // ms elapsed adds 50 tokens.
            val now = System.nanoTime()
            job.tokens = minOf(
                job.burst,
                job.tokens + (now - job.refilledAt) / 1e9 * job.rate
            )
            job.refilledAt = now
            if (job.tokens < packet.size) {
                // Waits for the missing tokens. With 100 tokens, a 244-byte packet and 10000 B/s:
                // ceil(144 / 10000 * 1000) = 15 ms. The wait is at least 1 ms.
                val waitMs = kotlin.math.ceil(
                    (packet.size - job.tokens) / job.rate * 1000
                ).toLong().coerceAtLeast(1)
                handler.postDelayed({ pump(job) }, waitMs)
                return
            }
        }

        if (!writeCharacteristic(g, job.characteristic, packet, writeType)) {
            // The stack refuses the write: back off and retry. Without progress
            // for stallMs, `touch` gives up instead of hanging for ever.
            if (job.busySince == 0L) job.busySince = System.currentTimeMillis()
            // Retries every 5 ms. touch is not called here, so the stall deadline still counts
            // from the last real progress.
            handler.postDelayed({ pump(job) }, 5L)
            return
        }
        // Tokens are spent only when the stack accepts the write. The check above keeps the count
        // from going negative.
        if (!response && job.rate > 0) job.tokens -= packet.size
        job.busySince = 0L
        // pump now waits for onWrite before the next packet, even for no-response writes.
        job.inFlight = true
        job.inFlightSize = packet.size
    }

    private fun onWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
        // the write of a running exchange needs no bookkeeping here
        val exchange = exchangeJob
        // The exchange command goes through the same callback and is ignored here.
        if (exchange != null && c === exchange.write) return
        val job = writeJob ?: return
        // Callbacks from a stale link, for another characteristic, or with nothing in flight are
        // ignored.
        if (g !== gatt || c !== job.characteristic || !job.inFlight) return
        job.inFlight = false
        if (status != BluetoothGatt.GATT_SUCCESS)
            // A rejected packet fails the job with the status code and is not counted in written.
            return finishWrite(job, false, "máy in từ chối gói dữ liệu (mã $status)")
        job.written += job.inFlightSize
        job.index++
        touch(job) // progress clock keeps running; pump decides what happens next
        // delayMs applies only to no-response streams and comes after every packet, including the
        // last one before the ack or finish. With delayMs 20, the next step runs 20 ms after each
        // callback.
        if (!job.withResponse && job.delayMs > 0)
            handler.postDelayed({ pump(job) }, job.delayMs)
        else
            pump(job)
    }

    // Answer to the ack read issued once all packets were written.
    private fun onRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
        val job = writeJob ?: return
        // Only the read of the ack characteristic, and only while awaiting it, completes the job.
        if (g !== gatt || !job.awaitingRead || c !== job.ackRead) return
        job.awaitingRead = false
        // A failed or empty read still counts; only the stall clock fails the job.
        finishWrite(job, true, null)
    }

    private fun onChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) {
        // an exchange in progress collects its reply
        val job = exchangeJob ?: return
        // Bytes that arrive before the command was sent, on another characteristic, or on a stale
        // link are dropped.
        if (g !== gatt || !job.sent || c !== job.notify) return
        job.received.write(value)
        // Output is capped at maxBytes: with maxBytes 4 and 6 bytes collected, the first 4 are
        // returned at once.
        if (job.received.size() >= job.maxBytes) {
            finishExchange(job, job.received.toByteArray().copyOf(job.maxBytes), null)
            return
        }
        // After each chunk, the exchange ends 120 ms after the last one unless more arrives.
        // readTimeoutMs therefore only bounds the wait for the first chunk.
        arm(job, 120)
    }

    /**
     * Returns whether the stack accepted the write for sending, not whether the printer received
     * it. On SDK 33 and up the returned status is compared with GATT_SUCCESS; older versions set
     * type and value on the characteristic object first. A SecurityException gives false.
     */
    private fun writeCharacteristic(
        g: BluetoothGatt,
        c: BluetoothGattCharacteristic,
        value: ByteArray,
        writeType: Int
    ): Boolean =
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                g.writeCharacteristic(c, value, writeType) == BluetoothGatt.GATT_SUCCESS
            } else {
                @Suppress("DEPRECATION")
                run {
                    c.writeType = writeType
                    c.value = value
                    g.writeCharacteristic(c)
                }
            }
        } catch (e: SecurityException) {
            false
        }

    // --- exchange: write then wait for reply ---

    fun exchange(
        address: String,
        service: String, writeUuid: String,
        notifyService: String, notifyUuid: String,
        data: ByteArray, withResponse: Boolean, readTimeoutMs: Int, maxBytes: Int,
        done: (ByteArray?, String?) -> Unit
    ) {
        handler.post {
            val linkedOk = linkedAddress == address.uppercase()
            val write = if (linkedOk) find(service, writeUuid) else null
            val notify = if (linkedOk) find(notifyService, notifyUuid) else null
            // Both the write and the notify characteristic must be found on the linked device.
            if (gatt == null || write == null || notify == null)
                return@post done(null, "máy in đã ngắt kết nối")
            if (exchangeJob != null || writeJob != null)
                return@post done(null, "đang gửi lệnh khác")
            // readTimeoutMs is clamped: 20 becomes 50 and 30000 becomes 10000. maxBytes is at
            // least 1.
            val job = ExchangeJob(
                write, notify, data, withResponse, readTimeoutMs.coerceIn(50, 10_000).toLong(),
                maxBytes.coerceAtLeast(1), done
            )
            exchangeJob = job
            // covers the whole phase until the notification subscription is acknowledged
            arm(job, 3000)
            // Safe to dereference, because gatt was checked above on this same thread.
            val g = gatt!!
            val subscribed = try {
                g.setCharacteristicNotification(notify, true)
            } catch (e: SecurityException) {
                false
            }
            // Enabling notifications locally is not enough; the device side has to be told through
            // this descriptor.
            val cccd = notify.getDescriptor(CCCD)
            if (!subscribed || cccd == null) {
                // No subscription possible: send anyway and collect whatever arrives.
                sendExchange(job)
                return@post
            }
            // Notify is used when the characteristic supports it; otherwise indicate is requested.
            val value = if (notify.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0)
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            else BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
            val armed = try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    g.writeDescriptor(cccd, value) == BluetoothGatt.GATT_SUCCESS
                } else {
                    @Suppress("DEPRECATION")
                    run {
                        cccd.value = value
                        g.writeDescriptor(cccd)
                    }
                }
            } catch (e: SecurityException) {
                false
            }
            if (!armed) sendExchange(job) // onDescriptorWrite will never arrive
        }
    }

    /**
     * Each call replaces the previous timer. Expiry ends the exchange successfully with whatever
     * was collected, possibly nothing, so silence is not an error.
     */
    private fun arm(job: ExchangeJob, afterMs: Long) {
        job.timer?.let { handler.removeCallbacks(it) }
        job.timer = Runnable {
            if (exchangeJob === job) finishExchange(job, job.received.toByteArray(), null)
        }
        handler.postDelayed(job.timer!!, afterMs)
    }

    private fun sendExchange(job: ExchangeJob) {
        // Reached from exchange and from onDescriptorWrite. The sent flag makes the command go out
        // only once.
        if (job.sent || exchangeJob !== job) return
        val g = gatt ?: return finishExchange(job, null, "máy in đã ngắt kết nối")
        job.sent = true
        // The reply window starts when the command is sent and replaces the 3000 ms subscription
        // timer.
        arm(job, job.readTimeoutMs)
        val type = if (job.withResponse) BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            else BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        if (!writeCharacteristic(g, job.write, job.data, type))
            // A write the stack refuses ends the exchange with an error and no data.
            finishExchange(job, null, "không gửi được lệnh hỏi trạng thái")
    }

    private fun finishExchange(job: ExchangeJob, data: ByteArray?, error: String?) {
        // The identity guard makes completion happen once for the timer, the notification cap and
        // closeGatt alike.
        if (exchangeJob !== job) return
        exchangeJob = null
        job.timer?.let { handler.removeCallbacks(it) }
        job.done(data, error)
    }

    // --- lifecycle ---

    fun shutdown() {
        // Posted, so it runs after work already queued. Looper.quitSafely still delivers messages
        // that are already due but drops delayed ones such as pending timers.
        handler.post {
            stopScanner()
            closeGatt("Đóng ứng dụng")
            thread.quitSafely()
        }
    }
}
