/*
 * Exposes Bluetooth label printing to JavaScript as an Expo module. Classic devices are
 * discovered, paired and written to over one cached SPP connection, while BLE calls are forwarded
 * to a lazily built BleGatt. Async functions check the adapter and runtime permissions first, then
 * either settle at once or hand the work to a single io thread, so opening, writing, reading and
 * closing a connection never overlap. A separate timer thread closes idle connections after their
 * keep-alive window and bounds how long pairing may take. The discovery and adapter-state
 * receivers are registered once on demand and removed in OnDestroy.
 */
package vn.obmevio.labelprinter

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class LabelPrinterModule : Module() {

    /**
     * The cached SPP link. Within this class it is only read or replaced on the io thread, so
     * sends and exchanges never race over it. Null means the next call opens a fresh connection.
     */
    private var conn: SppConnection? = null
    private var discoveryReceiver: BroadcastReceiver? = null
    /**
     * The pending keep-alive close. It is cancelled whenever the link is reused, rescheduled or
     * closed, so at most one close is armed at a time.
     */
    private var idleClose: ScheduledFuture<*>? = null
    private var stateReceiver: BroadcastReceiver? = null

    /**
     * A single worker thread, so queued sends, exchanges and disconnects run strictly one after
     * another in call order. It is a daemon thread, so it does not keep the process alive.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "tv-label-bt-io").apply { isDaemon = true }
    }

    /**
     * Runs keep-alive closes and pair timeouts. It is separate from io, so a timer can still fire
     * while a long write blocks io.
     */
    private val timers: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "tv-label-bt-timer").apply { isDaemon = true }
    }

    /**
     * BleGatt is built on the first BLE call. The context and adapter are passed as lambdas, so it
     * reads the current values each time rather than values captured at creation. Its events go
     * out through this module's sendEvent.
     */
    private val bleLazy: Lazy<BleGatt> = lazy {
        BleGatt({ reactContext }, { bluetoothAdapter }) { name, body -> sendEvent(name, body) }
    }

    private val reactContext: Context?
        get() = appContext.reactContext

    /**
     * Looked up afresh on every access. It is null when there is no React context or the device
     * has no Bluetooth service.
     */
    private val bluetoothAdapter: BluetoothAdapter?
        get() = (reactContext?.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    private val ble by bleLazy

    /**
     * From API 31, connecting needs the runtime BLUETOOTH_CONNECT grant. Earlier levels check the
     * legacy BLUETOOTH permission instead.
     */
    private fun connectPermission(): String =
        if (Build.VERSION.SDK_INT >= 31) Manifest.permission.BLUETOOTH_CONNECT else Manifest.permission.BLUETOOTH

    /** Runtime permissions needed by an operation. Pre-12 scanning also needs location. */
    private fun requiredPermissions(scan: Boolean): List<String> =
        if (Build.VERSION.SDK_INT >= 31) {
            if (scan) listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
            else listOf(Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            // Below API 31 only scanning needs a grant, so a connect-only request gets an empty
            // list.
            if (scan) listOf(Manifest.permission.ACCESS_FINE_LOCATION) else emptyList()
        }

    /**
     * With no React context every permission counts as missing, so any call guarded by has()
     * rejects or fails.
     */
    private fun has(permission: String): Boolean =
        reactContext?.let { it.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED } ?: false

    /**
     * The shared rejection for every missing-permission path, whether has() found the gap or the
     * adapter threw a SecurityException.
     */
    private fun permError(): CodedException =
        CodedException(
            "ERR_BT_PERMISSION",
            PERM_TEXT,
            null,
        )

    override fun definition() = ModuleDefinition {
        Name("ObmeVioLabelPrinter")

        Events(
            "onDeviceFound", "onDiscoveryFinished", "onAdapterStateChanged",
            "onBleDeviceFound", "onBleScanFinished", "onBleDisconnected",
        )

        // ── Classic Bluetooth: discovery + SPP send ────────────────────────

        Function("isSupported") { bluetoothAdapter != null }

        // A SecurityException from the adapter is reported as disabled rather than thrown to
        // JavaScript.
        Function("isEnabled") {
            try {
                bluetoothAdapter?.isEnabled ?: false
            } catch (_: SecurityException) {
                false
            }
        }

        Function("sdkInt") { Build.VERSION.SDK_INT }

        /** Runtime permissions still missing for scanning. */
        Function("missingPermissions") {
            // Example: on API 31 or later with only BLUETOOTH_CONNECT granted, this returns a list
            // holding just BLUETOOTH_SCAN.
            requiredPermissions(true).filterNot { has(it) }
        }

        AsyncFunction("requestEnable") { promise: Promise ->
            val adapter = bluetoothAdapter
            if (adapter == null) {
                promise.resolve(false)
                return@AsyncFunction
            }
            // The receiver is registered before the enabled check, so later on/off changes reach
            // JavaScript as onAdapterStateChanged even when Bluetooth is already on.
            ensureStateReceiver()
            if (adapter.isEnabled) {
                promise.resolve(true)
                return@AsyncFunction
            }
            if (!has(connectPermission())) {
                promise.reject(permError())
                return@AsyncFunction
            }
            val activity = appContext.currentActivity
            if (activity == null) {
                promise.resolve(false)
                return@AsyncFunction
            }
            try {
                // Resolving true only means the system enable prompt was started. Whether the user
                // actually turned Bluetooth on arrives later through onAdapterStateChanged.
                activity.startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
                promise.resolve(true)
            } catch (_: Exception) {
                promise.resolve(false)
            }
        }

        AsyncFunction("getBondedDevices") { promise: Promise ->
            val adapter = bluetoothAdapter
            if (adapter == null) {
                promise.resolve(emptyList<Map<String, Any?>>())
                return@AsyncFunction
            }
            if (!has(connectPermission())) {
                promise.reject(permError())
                return@AsyncFunction
            }
            try {
                // A null bonded set becomes an empty list. Each device goes through deviceMap with
                // no RSSI.
                promise.resolve((adapter.bondedDevices ?: emptySet()).map { deviceMap(it, null) })
            } catch (_: SecurityException) {
                promise.reject(permError())
            }
        }

        AsyncFunction("startDiscovery") { promise: Promise ->
            val adapter = bluetoothAdapter
            if (adapter == null) {
                promise.resolve(false)
                return@AsyncFunction
            }
            // Discovery needs every scan permission for the running API level, not just the
            // connect permission.
            if (requiredPermissions(true).any { !has(it) }) {
                promise.reject(permError())
                return@AsyncFunction
            }
            if (!adapter.isEnabled) {
                promise.resolve(false)
                return@AsyncFunction
            }
            ensureDiscoveryReceiver()
            try {
                // A running discovery is cancelled first, so this call always starts a new scan.
                // Results stream through the discovery receiver as onDeviceFound and end with
                // onDiscoveryFinished.
                if (adapter.isDiscovering) adapter.cancelDiscovery()
                promise.resolve(adapter.startDiscovery())
            } catch (_: SecurityException) {
                promise.reject(permError())
            }
        }

        AsyncFunction("stopDiscovery") { promise: Promise ->
            try {
                // Resolves false, rather than rejecting, when there is no adapter or no
                // permission.
                promise.resolve(bluetoothAdapter?.cancelDiscovery() ?: false)
            } catch (_: SecurityException) {
                promise.resolve(false)
            }
        }

        /**
         * Resolves "bonded" or "failed". Already bonded short-circuits to "bonded" instead of
         * re-pairing.
         */
        AsyncFunction("pair") { address: String, timeoutMs: Int, promise: Promise ->
            val adapter = bluetoothAdapter
            if (adapter == null) {
                promise.resolve("failed")
                return@AsyncFunction
            }
            if (!has(connectPermission())) {
                promise.reject(permError())
                return@AsyncFunction
            }
            val ctx = reactContext
            if (ctx == null) {
                promise.resolve("failed")
                return@AsyncFunction
            }
            val remote = try {
                // A malformed address throws here, and the promise resolves "failed".
                adapter.getRemoteDevice(address)
            } catch (_: IllegalArgumentException) {
                promise.resolve("failed")
                return@AsyncFunction
            }
            if (remote.bondState == BluetoothDevice.BOND_BONDED) {
                promise.resolve("bonded")
                return@AsyncFunction
            }

            // resolve can be reached from the broadcast receiver, the timer thread and the
            // createBond path below. The compare-and-set lets only the first caller settle the
            // promise, cancel the timeout and unregister the receiver.
            val settled = AtomicBoolean(false)
            var timeoutFuture: ScheduledFuture<*>? = null
            var r: BroadcastReceiver? = null
            val resolve = { result: String ->
                if (settled.compareAndSet(false, true)) {
                    timeoutFuture?.cancel(false)
                    r?.let {
                        try {
                            ctx.unregisterReceiver(it)
                        } catch (_: Exception) {
                        }
                    }
                    promise.resolve(result)
                }
            }
            // pair() resolves exactly once.
            val bondReceiver = object : BroadcastReceiver() {
                override fun onReceive(c: Context, intent: Intent) {
                    if (intent.action != BluetoothDevice.ACTION_BOND_STATE_CHANGED) return
                    @Suppress("DEPRECATION")
                    val changed = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                    // Bond broadcasts for other devices are ignored.
                    if (changed?.address != address) return
                    // A missing state extra defaults to BOND_NONE and counts as failure.
                    // BOND_BONDING matches no branch, so the receiver waits for the next
                    // broadcast.
                    when (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE)) {
                        BluetoothDevice.BOND_BONDED -> resolve("bonded")
                        BluetoothDevice.BOND_NONE -> resolve("failed")
                    }
                }
            }
            r = bondReceiver
            // The receiver and timeout are armed before createBond, so a fast bond-state change is
            // not missed.
            register(ctx, bondReceiver, IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
            timeoutFuture = timers.schedule(
                Runnable { resolve("failed") },
                timeoutMs.coerceIn(5000, 180000).toLong(),
                TimeUnit.MILLISECONDS,
            )
            try {
                // Discovery is stopped before bonding because an active scan competes with the
                // pairing link. A permission failure here is ignored, and bonding is attempted
                // anyway.
                adapter.cancelDiscovery()
            } catch (_: SecurityException) {
            }
            try {
                // createBond returns false when bonding could not start, and the current bond
                // state then decides the result.
                if (!remote.createBond()) {
                    when (remote.bondState) {
                        BluetoothDevice.BOND_BONDED -> resolve("bonded")
                        BluetoothDevice.BOND_BONDING -> Unit // our receiver finishes it
                        else -> resolve("failed")
                    }
                }
            } catch (_: SecurityException) {
                resolve("failed")
            }
        }

        // Failures resolve a map with ok false, a phase and a written count instead of rejecting,
        // so callers branch on the map's contents.
        AsyncFunction("send") { address: String, data: String, options: SendOptions, promise: Promise ->
            val adapter = bluetoothAdapter
            if (adapter == null) {
                promise.resolve(fail("connect", "Máy không có Bluetooth", 0))
                return@AsyncFunction
            }
            if (!has(connectPermission())) {
                promise.resolve(fail("connect", PERM_TEXT, 0))
                return@AsyncFunction
            }
            val bytes = try {
                Base64.decode(data, Base64.DEFAULT)
            } catch (_: IllegalArgumentException) {
                promise.resolve(fail("connect", "Dữ liệu in không hợp lệ", 0))
                return@AsyncFunction
            }
            // The decoded bytes are sent on the io thread, and the promise resolves with the map
            // that doSend returns.
            io.execute {
                promise.resolve(doSend(adapter, address, bytes, options))
            }
        }

        /** Classic SPP request/response: send the bytes, then read the printer's reply. */
        AsyncFunction("exchange") { address: String, data: String, options: ExchangeOptions, promise: Promise ->
            val adapter = bluetoothAdapter
            if (adapter == null) {
                promise.reject("ERR_BT_UNAVAILABLE", "Máy không có Bluetooth", null)
                return@AsyncFunction
            }
            if (!has(connectPermission())) {
                promise.reject(permError())
                return@AsyncFunction
            }
            val bytes = try {
                Base64.decode(data, Base64.DEFAULT)
            } catch (e: IllegalArgumentException) {
                promise.reject("ERR_BT_DATA", "Dữ liệu không hợp lệ", e)
                return@AsyncFunction
            }
            io.execute {
                try {
                    // Reuses or opens the link, sends the bytes and reads the reply, then re-arms
                    // the idle close so the link stays open for the next exchange.
                    val connection = obtain(adapter, address, options.connectTimeoutMs, options.keepAliveMs)
                    val reply = connection.exchange(bytes, options.readTimeoutMs, options.maxBytes)
                    scheduleIdleClose(options.keepAliveMs)
                    promise.resolve(Base64.encodeToString(reply, Base64.NO_WRAP))
                } catch (e: Exception) {
                    // Any failure drops the cached link, so the next call reconnects from scratch.
                    closeConn()
                    promise.reject("ERR_BT_EXCHANGE", e.message, e)
                }
            }
        }

        AsyncFunction("disconnect") { promise: Promise ->
            io.execute {
                closeConn()
                promise.resolve(true)
            }
        }

        // ── BLE GATT ─────────────────────────────────────────────────────────

        Function("bleIsSupported") {
            // Needs both an adapter and the BLE system feature. It is false when there is no React
            // context.
            bluetoothAdapter != null &&
                reactContext?.packageManager?.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) == true
        }

        AsyncFunction("bleGetKnownDevices") { promise: Promise ->
            promise.resolve(ble.knownDevices())
        }

        AsyncFunction("bleRememberDevice") { address: String, promise: Promise ->
            ble.remember(address) { promise.resolve(null) }
        }

        AsyncFunction("bleStartScan") { timeoutMs: Int, promise: Promise ->
            if (requiredPermissions(true).any { !has(it) }) {
                promise.reject(permError())
                return@AsyncFunction
            }
            ble.startScan(timeoutMs) { result -> promise.resolve(result) }
        }

        AsyncFunction("bleStopScan") { promise: Promise ->
            ble.stopScan { result -> promise.resolve(result) }
        }

        AsyncFunction("bleConnect") { address: String, timeoutMs: Int, promise: Promise ->
            if (!has(connectPermission())) {
                promise.reject(permError())
                return@AsyncFunction
            }
            // Resolves with the link map that BleGatt reports (maxWrite and the characteristics).
            // Errors containing the marker text checked here reject with ERR_BT_PERMISSION, and
            // all others reject with ERR_BLE_CONNECT. A null error falls back to a fixed message.
            ble.connect(address, timeoutMs) { link, error ->
                if (link != null) promise.resolve(link)
                else promise.reject(if (error?.contains("quyền") == true) "ERR_BT_PERMISSION" else "ERR_BLE_CONNECT", error ?: "connect failed", null)
            }
        }

        AsyncFunction("bleWrite") { address: String, service: String, characteristic: String, chunks: List<String>, options: BleWriteOptionsRecord, promise: Promise ->
            val decoded = try {
                // Every chunk is decoded before anything is written, so one bad chunk resolves a
                // failure with written 0 and nothing is sent.
                chunks.map { Base64.decode(it, Base64.DEFAULT) }
            } catch (_: IllegalArgumentException) {
                promise.resolve(mapOf("ok" to false, "written" to 0, "error" to "Dữ liệu in không hợp lệ"))
                return@AsyncFunction
            }
            ble.write(
                address, service, characteristic, decoded,
                options.withResponse, options.delayMs,
                options.rateBytesPerSec, options.stallMs, options.ack.mode,
                options.ack.service, options.ack.uuid,
            ) { ok, written, error -> promise.resolve(mapOf("ok" to ok, "written" to written, "error" to error)) }
        }

        /** Write one command, then wait for the notify reply. */
        AsyncFunction("bleExchange") { address: String, service: String, write: String, notifyService: String, notify: String, data: String, o: BleExchangeOptionsRecord, promise: Promise ->
            val bytes = try {
                Base64.decode(data, Base64.DEFAULT)
            } catch (e: IllegalArgumentException) {
                promise.reject("ERR_BLE_DATA", "Dữ liệu không hợp lệ", e)
                return@AsyncFunction
            }
            // A non-null error rejects with ERR_BLE_EXCHANGE; otherwise the reply passes through
            // unchanged.
            ble.exchange(address, service, write, notifyService, notify, bytes, o.withResponse, o.readTimeoutMs, o.maxBytes) { reply, error ->
                if (error == null) promise.resolve(reply)
                else promise.reject("ERR_BLE_EXCHANGE", error, null)
            }
        }

        AsyncFunction("bleDisconnect") { promise: Promise ->
            ble.disconnect { promise.resolve(null) }
        }

        OnDestroy {
            // The isInitialized check avoids building BleGatt just to shut it down.
            if (bleLazy.isInitialized()) ble.shutdown()
            reactContext?.let { ctx ->
                discoveryReceiver?.let { try { ctx.unregisterReceiver(it) } catch (_: Exception) {} }
                stateReceiver?.let { try { ctx.unregisterReceiver(it) } catch (_: Exception) {} }
            }
            discoveryReceiver = null
            stateReceiver = null
            // closeConn is queued before shutdown, and shutdown still runs tasks already queued,
            // so the link closes after any pending io work. shutdownNow on timers drops pending
            // idle closes and pair timeouts.
            io.execute { closeConn() }
            io.shutdown()
            timers.shutdownNow()
        }
    }

    // ── SPP connection ─────────────────────────────────────────────────────

    /** Reuses the open connection to the same printer while it is still within its keep-alive window. */
    @Throws(IOException::class)
    internal fun obtain(a: BluetoothAdapter, address: String, connectTimeoutMs: Int, keepAliveMs: Int): SppConnection {
        // A pending idle close is cancelled first, so it cannot close the link while it is being
        // reused.
        idleClose?.cancel(false)
        val current = conn
        if (current != null) {
            // Reuse needs the same address (ignoring case), a live link and use within the
            // keep-alive window, which is floored at 1000 ms. With keepAliveMs 5000, a link last
            // used 3 s ago is reused, while one used 6 s ago is closed and reopened. With
            // keepAliveMs 0 the window is still 1000 ms.
            if (current.address.equals(address, ignoreCase = true) && current.isConnected &&
                System.currentTimeMillis() - current.lastUsed <= keepAliveMs.coerceAtLeast(1000)
            ) {
                return current
            }
            closeConn()
        }
        // The new link becomes the cached one. An IOException from open propagates and leaves conn
        // null.
        return SppConnection.open(a, address, connectTimeoutMs, timers).also { conn = it }
    }

    internal fun doSend(a: BluetoothAdapter, address: String, data: ByteArray, o: SendOptions): Map<String, Any?> {
        val current = conn
        // Captured before obtain, which may replace conn. It records whether a live link to this
        // address already existed.
        val reused = current != null && current.address.equals(address, ignoreCase = true) && current.isConnected
        val connection = try {
            obtain(a, address, o.connectTimeoutMs, o.keepAliveMs)
        } catch (e: IOException) {
            closeConn()
            return fail(
                "connect",
                "Không kết nối được máy in Bluetooth $address (${e.message}) — bật máy in, để gần điện thoại, kiểm tra đã ghép đôi",
                0,
            )
        }
        try {
            connection.writeAll(data, o.chunkSize, o.chunkDelayMs)
        } catch (failure: WriteFailure) {
            closeConn()
            // A reused link that failed before any byte went out gets one retry on a fresh connection.
            if (reused && failure.written == 0 && data.size > o.chunkSize.coerceIn(64, 16384)) {
                val fresh = try {
                    obtain(a, address, o.connectTimeoutMs, o.keepAliveMs)
                } catch (e: IOException) {
                    closeConn()
                    return fail("connect", "Mất kết nối máy in Bluetooth $address, nối lại không được (${e.message})", 0)
                }
                try {
                    fresh.writeAll(data, o.chunkSize, o.chunkDelayMs)
                } catch (retryFailure: WriteFailure) {
                    closeConn()
                    return fail(
                        "write",
                        "Mất kết nối khi đang gửi tới máy in Bluetooth $address (${retryFailure.message})",
                        retryFailure.written,
                    )
                }
                // A success after the retry reports reconnected true, while the first-try path
                // below reports false.
                afterSend(o)
                return mapOf("ok" to true, "bytes" to data.size, "reconnected" to true)
            }
            return fail(
                "write",
                "Mất kết nối khi đang gửi tới máy in Bluetooth $address (${failure.message})",
                failure.written,
            )
        }
        afterSend(o)
        return mapOf("ok" to true, "bytes" to data.size, "reconnected" to false)
    }

    private fun afterSend(o: SendOptions) {
        // A keepAliveMs of zero or less means one-shot: the link is closed after the pause.
        // Otherwise the idle close is armed.
        if (o.keepAliveMs <= 0) {
            // Short pause before closing a one-shot connection.
            try {
                // The pause blocks the io thread, so the next queued call waits the full 600 ms.
                Thread.sleep(600L)
            } catch (_: InterruptedException) {
                // Restores the interrupt flag and still closes the link.
                Thread.currentThread().interrupt()
            }
            closeConn()
            return
        }
        scheduleIdleClose(o.keepAliveMs)
    }

    internal fun scheduleIdleClose(keepAliveMs: Int) {
        idleClose?.cancel(false)
        // The timer only hops onto io. conn is checked and closed there, so it is never changed
        // outside the io thread.
        idleClose = timers.schedule(Runnable {
            try {
                io.execute {
                    val current = conn
                    // Closes only if the link sat idle for the whole window, with 50 ms tolerance:
                    // keepAliveMs 3000 closes once the link has been idle for at least 2950 ms.
                    // With keepAliveMs 0 the check always passes, so the link closes as soon as io
                    // runs this task.
                    if (current != null && System.currentTimeMillis() - current.lastUsed >= keepAliveMs - 50) {
                        closeConn()
                    }
                }
            } catch (_: Exception) {
                // io may already be shut down
            }
        }, keepAliveMs.toLong(), TimeUnit.MILLISECONDS)
    }

    internal fun closeConn() {
        // Also clears the pending idle close, so a closed link leaves no timer behind.
        idleClose?.cancel(false)
        idleClose = null
        conn?.close()
        conn = null
    }

    /**
     * The result shape for failed sends: phase tells whether connecting or writing failed, and
     * written how many bytes got out.
     */
    private fun fail(phase: String, error: String, written: Int): Map<String, Any?> =
        mapOf("ok" to false, "phase" to phase, "error" to error, "written" to written)

    // ── Receivers ──────────────────────────────────────────────────────────

    private fun ensureDiscoveryReceiver() {
        // Registered once and kept for the module's life. With no React context nothing is
        // registered, and the next call tries again.
        if (discoveryReceiver != null) return
        val ctx = reactContext ?: return
        val r = object : BroadcastReceiver() {
            override fun onReceive(c: Context?, intent: Intent?) {
                if (intent == null) return
                when (intent.action) {
                    BluetoothDevice.ACTION_FOUND -> {
                        val device = intent.deviceExtra() ?: return
                        // Short.MIN_VALUE is the default when no RSSI extra is present, and it is
                        // sent as null.
                        val rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE)
                        sendEvent(
                            "onDeviceFound",
                            deviceMap(device, if (rssi == Short.MIN_VALUE) null else rssi.toInt()),
                        )
                    }
                    BluetoothAdapter.ACTION_DISCOVERY_FINISHED ->
                        sendEvent("onDiscoveryFinished", emptyMap<String, Any?>())
                }
            }
        }
        val filter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_FOUND)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        }
        register(ctx, r, filter)
        discoveryReceiver = r
    }

    private fun ensureStateReceiver() {
        if (stateReceiver != null) return
        val ctx = reactContext ?: return
        val r = object : BroadcastReceiver() {
            override fun onReceive(c: Context?, intent: Intent?) {
                // Any state other than STATE_ON reports enabled false, including the turning-on
                // and turning-off transitions.
                if (intent == null || intent.action != BluetoothAdapter.ACTION_STATE_CHANGED) return
                val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                sendEvent("onAdapterStateChanged", mapOf("enabled" to (state == BluetoothAdapter.STATE_ON)))
            }
        }
        register(ctx, r, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
        stateReceiver = r
    }

    private fun deviceMap(d: BluetoothDevice, rssi: Int?): Map<String, Any?> {
        // Each lookup is guarded because it may throw without the connect permission. The map then
        // carries null, false or "unknown" instead of failing.
        val name = try {
            d.name
        } catch (_: SecurityException) {
            null
        }
        val bonded = try {
            d.bondState == BluetoothDevice.BOND_BONDED
        } catch (_: SecurityException) {
            false
        }
        val majorClass = try {
            d.bluetoothClass?.majorDeviceClass
        } catch (_: Exception) {
            null
        }
        val type = try {
            when (d.type) {
                BluetoothDevice.DEVICE_TYPE_CLASSIC -> "classic"
                BluetoothDevice.DEVICE_TYPE_LE -> "le"
                BluetoothDevice.DEVICE_TYPE_DUAL -> "dual"
                else -> "unknown"
            }
        } catch (_: SecurityException) {
            "unknown"
        }
        // isPrinter is true only for the imaging major class, and a missing class gives false.
        return mapOf(
            "address" to d.address,
            "name" to name,
            "bonded" to bonded,
            "rssi" to rssi,
            "type" to type,
            "majorClass" to majorClass,
            "isPrinter" to (majorClass == BluetoothClass.Device.Major.IMAGING),
        )
    }

    private fun register(c: Context, r: BroadcastReceiver, f: IntentFilter) {
        // From API 33 the exported flag is passed explicitly, so system Bluetooth broadcasts still
        // reach these receivers. Older levels use the plain overload.
        if (Build.VERSION.SDK_INT >= 33) {
            c.registerReceiver(r, f, Context.RECEIVER_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            c.registerReceiver(r, f)
        }
    }

    companion object {
        /**
         * Used both in rejections from permError and in the failed result maps from send.
         */
        private const val PERM_TEXT =
            "Chưa cấp quyền Bluetooth (\"Thiết bị lân cận\") cho POS Mobile — vào Cài đặt điện thoại › Ứng dụng › POS Mobile › Quyền"
    }
}

/**
 * Reads the Bluetooth device carried in an Intent's extras, picking the lookup call by Android
 * version.
 */
internal fun Intent.deviceExtra(): BluetoothDevice? =
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
  } else {
    @Suppress("DEPRECATION")
    getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
  }
