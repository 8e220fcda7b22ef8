/*
 * Wraps a connected Bluetooth RFCOMM socket to a printer, built only through the companion's
 * open(), which tries three socket factories in turn under one shared deadline, with a scheduled
 * task that closes a socket whose connect() hangs. Once built, an instance writes data in bounded
 * chunks with optional pauses and reports partial progress through WriteFailure. It discards stale
 * input with drainInput() and collects replies with readResponse(). Writes and reads stamp
 * lastUsed, and close() releases the streams and the socket.
 */
package vn.obmevio.labelprinter

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Kênh RFCOMM SPP (Serial Port Profile) tới máy in Bluetooth: ghi theo khối
 * (ghi *tất cả* byte), đọc phản hồi có hạn chót, xả dữ liệu tồn đọng.
 */
class SppConnection private constructor(
    val address: String,
    private val socket: BluetoothSocket,
) {
    /**
     * Both streams are fetched once at construction and reused by every read and write, so the
     * socket must already be connected when the constructor runs.
     */
    private val out: OutputStream = socket.outputStream
    private val inp: InputStream = socket.inputStream

    /** Mốc lần dùng kênh gần nhất (mở, ghi hoặc đọc). */
    var lastUsed: Long = System.currentTimeMillis()
        private set

    val isConnected: Boolean
        get() = try {
            // Any exception from the socket query is reported as not connected instead of being
            // thrown.
            socket.isConnected
        } catch (e: Exception) {
            false
        }

    /** Ghi khối rồi nghỉ [chunkDelayMs] ms giữa các khối. Lỗi giữa chừng
     *  → [WriteFailure] mang số byte đã ghi xong. */
    fun writeAll(data: ByteArray, chunkSize: Int, chunkDelayMs: Int) {
        // The chunk size is clamped, so 10 becomes 64 and 100000 becomes 16384.
        val chunk = chunkSize.coerceIn(64, 16384)
        var off = 0
        try {
            while (off < data.size) {
                // For 200 bytes with a 64-byte chunk, the writes are 64, 64, 64 and then 8.
                val len = minOf(chunk, data.size - off)
                out.write(data, off, len)
                out.flush()
                off += len
                lastUsed = System.currentTimeMillis()
                // No pause is taken after the last chunk, so the delay is only spent between
                // chunks.
                if (chunkDelayMs > 0 && off < data.size) Thread.sleep(chunkDelayMs.toLong())
            }
        } catch (e: InterruptedException) {
            // The interrupt flag is set again so that callers can still see the interruption.
            Thread.currentThread().interrupt()
            // The value of off counts only chunks that were fully written and flushed.
            throw WriteFailure(off, e)
        } catch (e: IOException) {
            throw WriteFailure(off, e)
        }
    }

    /** Xả dữ liệu tồn đọng trong đệm vào (tối đa 64 lần đọc). */
    fun drainInput() {
        try {
            var junk = 0
            // The counter stops this after 64 reads, even if the peer keeps sending.
            while (inp.available() > 0 && junk++ < 64) {
                val buf = ByteArray(inp.available().coerceAtMost(1024))
                val n = inp.read(buf)
                if (n <= 0) break
            }
        } catch (_: IOException) {
        }
    }

    /**
     * Đọc phản hồi: tới [maxBytes] byte trong hạn [readTimeoutMs]; dừng sớm
     * khi đã có byte mà 120 ms không có thêm byte nào.
     */
    fun readResponse(readTimeoutMs: Int, maxBytes: Int): ByteArray {
        // The byte limit is clamped to between 1 and 4096.
        val want = maxBytes.coerceIn(1, 4096)
        val bos = ByteArrayOutputStream()
        // The timeout is clamped, so 0 becomes 50 ms and 30000 becomes 10000 ms.
        val deadline = System.currentTimeMillis() + readTimeoutMs.coerceIn(50, 10_000)
        // A value of 0 means no byte has arrived yet, so the 120 ms idle rule only starts after
        // the first byte.
        var lastByteAt = 0L
        try {
            while (System.currentTimeMillis() < deadline && bos.size() < want) {
                val avail = inp.available()
                if (avail > 0) {
                    // The buffer is sized so that the total never goes past want, even when more
                    // bytes are available.
                    val buf = ByteArray(minOf(avail, want - bos.size()))
                    val n = try {
                        inp.read(buf)
                    } catch (_: IOException) {
                        -1
                    }
                    // A failed read or end of stream ends the loop, and the bytes collected so far
                    // are returned.
                    if (n <= 0) break
                    bos.write(buf, 0, n)
                    // Mốc nhận byte gần nhất.
                    lastByteAt = System.currentTimeMillis()
                    continue
                }
                // Đã có byte mà quá 120 ms không thêm byte → coi như xong.
                if (lastByteAt > 0 && System.currentTimeMillis() - lastByteAt > 120) break
                // Chưa có byte: nghỉ 20 ms rồi thử lại.
                try {
                    Thread.sleep(20)
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                    break
                }
            }
        } catch (_: IOException) {
        }
        // This is stamped even when nothing arrived, including after a timeout.
        lastUsed = System.currentTimeMillis()
        return bos.toByteArray()
    }

    /** Xả dữ liệu tồn đọng, ghi lệnh rồi đọc phản hồi trên cùng kênh. */
    fun exchange(data: ByteArray, readTimeoutMs: Int, maxBytes: Int): ByteArray {
        drainInput()
        writeAll(data, 256, 0)
        return readResponse(readTimeoutMs, maxBytes)
    }

    /**
     * Each close is attempted on its own, so a failure on one stream does not stop the socket from
     * closing.
     */
    fun close() {
        try { inp.close() } catch (_: IOException) {}
        try { out.close() } catch (_: IOException) {}
        try { socket.close() } catch (_: IOException) {}
    }

    companion object {
        val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        /**
         * Mở kênh tới [address], thử lần lượt ba cách tạo socket trong một
         * hạn chót chung; watchdog đóng socket nếu connect() treo quá hạn.
         * Hết cách thì ném IOException mang lý do cuối cùng.
         */
        fun open(
            adapter: BluetoothAdapter,
            address: String,
            timeoutMs: Int,
            timers: ScheduledExecutorService,
        ): SppConnection {
            // A malformed address is reported as an IOException, like other connection failures.
            val device = try {
                adapter.getRemoteDevice(address)
            } catch (e: IllegalArgumentException) {
                throw IOException("Địa chỉ Bluetooth không hợp lệ: $address", e)
            }
            // Hủy discovery trước khi kết nối.
            try { adapter.cancelDiscovery() } catch (_: SecurityException) {}
            val strategies: List<(BluetoothDevice) -> BluetoothSocket> = listOf(
                { d -> d.createRfcommSocketToServiceRecord(SPP_UUID) },
                { d -> d.createInsecureRfcommSocketToServiceRecord(SPP_UUID) },
                { d -> d.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType).invoke(d, 1) as BluetoothSocket },
            )
            var lastError: Throwable? = null
            var expired = false
            // The timeout is clamped to between 1 and 60 seconds and shared by all strategies.
            val deadline = System.currentTimeMillis() + timeoutMs.coerceIn(1000, 60_000)
            for (strat in strategies) {
                val remaining = deadline - System.currentTimeMillis()
                // With less than 300 ms left, no further strategy is tried.
                if (remaining < 300) {
                    expired = true
                    break
                }
                // Tạo socket thất bại thì chuyển sang cách kế tiếp.
                val socket = try {
                    strat(device)
                } catch (e: Exception) {
                    lastError = e
                    continue
                }
                // The watchdog fires after the time that remains, and closing the socket makes a
                // blocked connect() fail with an IOException.
                val watchdog = timers.schedule(
                    { try { socket.close() } catch (_: IOException) {} },
                    remaining,
                    TimeUnit.MILLISECONDS,
                )
                var ioErr: IOException? = null
                try {
                    socket.connect()
                    // Passing false cancels the watchdog without interrupting a close that is
                    // already running.
                    watchdog.cancel(false)
                    if (socket.isConnected) return SppConnection(address, socket)
                    try { socket.close() } catch (_: IOException) {}
                    continue
                } catch (e: IOException) {
                    ioErr = e
                } catch (e: SecurityException) {
                    watchdog.cancel(false)
                    try { socket.close() } catch (_: IOException) {}
                    // A permission error stops every strategy at once, because the later ones
                    // would fail the same way.
                    throw IOException("Thiếu quyền Bluetooth (Thiết bị lân cận)", e)
                }
                watchdog.cancel(false)
                try { socket.close() } catch (_: IOException) {}
                lastError = ioErr
                if (System.currentTimeMillis() >= deadline) {
                    expired = true
                    break
                }
            }
            // A timeout takes priority over the last error's message, but that error is still
            // attached as the cause.
            throw IOException(
                when {
                    expired -> "hết thời gian kết nối"
                    else -> lastError?.message ?: "không rõ lý do"
                },
                lastError,
            )
        }
    }
}
