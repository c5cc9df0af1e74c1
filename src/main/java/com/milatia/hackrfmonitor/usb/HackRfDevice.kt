package com.milatia.hackrfmonitor.usb

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.UsbRequest
import java.io.Closeable
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeoutException

/**
 * Minimal HackRF One USB control protocol, implemented directly over the Android
 * USB host API (no libhackrf, no SDR lib). Covers control transfers for
 * configuration plus a bulk-IN loop for receive/sweep streaming.
 */
class HackRfDevice(private val manager: UsbManager, val usbDevice: UsbDevice) : Closeable {

    /**
     * Set only by open(); close() nulls it again, so isOpen tracks whether a claimed interface is
     * held.
     */
    private var connection: UsbDeviceConnection? = null
    private var iface: UsbInterface? = null
    private var rxEndpoint: UsbEndpoint? = null
    private val pending = ArrayList<UsbRequest>()

    val isOpen: Boolean get() = connection != null

    fun open() {
        if (isOpen) return
        // A null connection is reported as an exception, so callers never get a half-opened
        // device.
        val conn = manager.openDevice(usbDevice) ?: throw IOException("openDevice failed (no USB permission?)")
        val intf = usbDevice.getInterface(0)
        // The force flag asks Android to detach any kernel driver already bound to the interface.
        if (!conn.claimInterface(intf, true)) {
            // Close the connection before throwing so a failed claim does not leave it open.
            conn.close()
            throw IOException("claimInterface failed")
        }
        var epIn: UsbEndpoint? = null
        for (i in 0 until intf.endpointCount) {
            val ep = intf.getEndpoint(i)
            // If several bulk IN endpoints exist, the last one found is kept.
            if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                ep.direction == UsbConstants.USB_DIR_IN
            ) epIn = ep
        }
        if (epIn == null) {
            conn.releaseInterface(intf)
            conn.close()
            throw IOException("bulk IN endpoint not found")
        }
        // Fields are assigned only after every check passes, so isOpen stays false after any
        // failure.
        connection = conn
        iface = intf
        rxEndpoint = epIn
    }

    override fun close() {
        // Wrapped so a failure while stopping still lets the interface and connection be released
        // below.
        runCatching { stopStreaming() }
        iface?.let { connection?.releaseInterface(it) }
        connection?.close()
        connection = null
        iface = null
        rxEndpoint = null
    }

    // --- control transfer helpers -------------------------------------------

    private fun conn(): UsbDeviceConnection =
        connection ?: throw IOException("device not open")

    private fun ctrlOut(request: Int, value: Int, index: Int, data: ByteArray? = null) {
        val n = conn().controlTransfer(
            OUT, request, value, index, data, data?.size ?: 0, CTRL_TIMEOUT_MS
        )
        // Android's controlTransfer returns a negative count on failure.
        if (n < 0) throw IOException("control OUT req=$request failed ($n)")
    }

    private fun ctrlIn(request: Int, value: Int, index: Int, length: Int): ByteArray {
        val buf = ByteArray(length)
        val n = conn().controlTransfer(IN, request, value, index, buf, length, CTRL_TIMEOUT_MS)
        if (n < 0) throw IOException("control IN req=$request failed ($n)")
        // The device may send fewer bytes than requested; the copy is trimmed to the count
        // actually received.
        return buf.copyOf(n)
    }

    // --- identification -----------------------------------------------------

    fun boardId(): Int {
        val buf = ctrlIn(REQ_BOARD_ID_READ, 0, 0, 1)
        // An empty reply gives -1; otherwise the byte is read unsigned, giving 0..255.
        return if (buf.isEmpty()) -1 else buf[0].toInt() and 0xFF
    }

    fun boardName(): String = when (boardId()) {
        2 -> "HackRF One"
        1 -> "HackRF Jawbreaker"
        3 -> "rad1o"
        else -> "HackRF (unknown board)"
    }

    fun firmwareVersion(): String {
        val raw = ctrlIn(REQ_VERSION_STRING_READ, 0, 0, 255)
        // Trailing NULs and whitespace are stripped from the fixed 255-byte reply.
        return String(raw, Charsets.US_ASCII).trim { it <= ' ' || it == '\u0000' }
    }

    /** Board serial: skips the two part-ID words and formats the four serial words as hex. */
    fun serialNumber(): String {
        val raw = ctrlIn(REQ_BOARD_PARTID_SERIALNO_READ, 0, 0, 24)
        // A short reply yields an empty string rather than an exception.
        if (raw.size < 24) return ""
        val bb = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN)
        bb.int; bb.int // skip part id words
        return (0 until 4).joinToString("") { String.format("%08x", bb.int) }
    }

    // --- configuration ------------------------------------------------------

    fun setTransceiverMode(mode: Int) {
        ctrlOut(REQ_SET_TRANSCEIVER_MODE, mode, 0)
    }

    /** Center frequency in Hz. Sends freq_mhz + remaining Hz as two uint32 LE. */
    fun setFrequency(freqHz: Long) {
        // Example: 433_920_000 Hz gives mhz = 433 and hz = 920_000.
        val mhz = (freqHz / 1_000_000L).toInt()
        val hz = (freqHz % 1_000_000L).toInt()
        val data = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(mhz).putInt(hz).array()
        ctrlOut(REQ_SET_FREQ, 0, 0, data)
    }

    fun setSampleRate(rateHz: Int, divider: Int = 1) {
        val data = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(rateHz).putInt(divider).array()
        ctrlOut(REQ_SAMPLE_RATE_SET, 0, 0, data)
    }

    /** Baseband filter bandwidth in Hz, delivered via wValue (low 16) / wIndex (high 16). */
    fun setBasebandFilterBandwidth(bwHz: Int) {
        // Example: 1_750_000 Hz (0x1AB3F0) gives wValue 0xB3F0 and wIndex 0x1A.
        ctrlOut(REQ_BASEBAND_FILTER_BW_SET, bwHz and 0xFFFF, (bwHz shr 16) and 0xFFFF)
    }

    /** LNA (IF) gain: 0..40 dB in 8 dB steps. */
    fun setLnaGain(gainDb: Int) {
        // Clamped, then rounded down to a multiple of 8: 37 becomes 32, and 45 becomes 40.
        val g = gainDb.coerceIn(0, 40) and 7.inv() // keep multiples of 8
        val r = ctrlIn(REQ_SET_LNA_GAIN, 0, g, 1)
        // A zero status byte or an empty reply means the device refused the value.
        if (r.isEmpty() || r[0].toInt() == 0) throw IOException("set LNA gain rejected")
    }

    /** VGA (baseband) gain: 0..62 dB in 2 dB steps. */
    fun setVgaGain(gainDb: Int) {
        // Clamped, then rounded down to an even value: 63 becomes 62, and 61 becomes 60.
        val g = gainDb.coerceIn(0, 62) and 0x01.inv() // even values
        val r = ctrlIn(REQ_SET_VGA_GAIN, 0, g, 1)
        if (r.isEmpty() || r[0].toInt() == 0) throw IOException("set VGA gain rejected")
    }

    fun setAmpEnable(enable: Boolean) {
        ctrlOut(REQ_AMP_ENABLE, if (enable) 1 else 0, 0)
    }

    /** Antenna port bias-tee power. */
    fun setAntennaPower(enable: Boolean) {
        ctrlOut(REQ_ANTENNA_ENABLE, if (enable) 1 else 0, 0)
    }

    /** Sends the reset request; the outcome is returned as a [Result]. */
    fun reset(): Result<Unit> = runCatching { ctrlOut(REQ_RESET, 0, 0) }

    /**
     * Arm firmware sweep mode over [startMhz]..[stopMhz].
     *
     * @param numBytes bytes of IQ per band per sweep (multiple of [BYTES_PER_BLOCK])
     * @param stepWidthHz tuning step
     * @param offsetHz IF offset
     * @param style 0 = linear, 1 = interleaved
     */
    fun initSweep(
        startMhz: Int, stopMhz: Int, numBytes: Int = BYTES_PER_BLOCK,
        stepWidthHz: Int, offsetHz: Int, style: Int = SWEEP_STYLE_INTERLEAVED,
    ) {
        // For example, 16384 or 32768 pass, while 20000 fails.
        require(numBytes % BYTES_PER_BLOCK == 0) { "numBytes must be a multiple of 16384" }
        // 13 bytes: step (4) + offset (4) + style (1) + start (2) + stop (2).
        val data = ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN)
        data.putInt(stepWidthHz)
        data.putInt(offsetHz)
        data.put(style.toByte())
        // Start and stop are truncated to 16 bits.
        data.putShort(startMhz.toShort())
        data.putShort(stopMhz.toShort())
        // wValue = num_bytes & 0xFFFF, wIndex = num_bytes >> 16
        ctrlOut(REQ_INIT_SWEEP, numBytes and 0xFFFF, (numBytes ushr 16) and 0xFFFF, data.array())
    }

    // --- streaming ----------------------------------------------------------

    /** Submit [queueDepth] read requests so the device can stream continuously. */
    fun startRx(queueDepth: Int = 8) {
        val ep = rxEndpoint ?: throw IOException("device not open")
        // Prevents a second set of requests from being queued on the same endpoint.
        check(pending.isEmpty()) { "RX already active — call stopStreaming() first" }
        repeat(queueDepth) {
            val req = UsbRequest()
            if (!req.initialize(conn(), ep)) throw IOException("UsbRequest.initialize failed")
            // Each request owns one direct block-sized buffer. clientData lets readBlock recover
            // it from the completed request.
            val buf = ByteBuffer.allocateDirect(BYTES_PER_BLOCK)
            req.clientData = buf
            pending.add(req)
            if (!req.queue(buf)) throw IOException("UsbRequest.queue failed")
        }
    }

    /**
     * Blocks until one request completes, copies its bytes into [out], re-queues
     * that request, and returns the byte count. Call from a dedicated reader thread.
     */
    fun readBlock(out: ByteArray, timeoutMs: Long = 1000): Int {
        require(out.size >= BYTES_PER_BLOCK)
        val done = conn().requestWait(timeoutMs) ?: throw IOException("requestWait returned null (device gone?)")
        val buf = done.clientData as ByteBuffer
        // After completion, the position marks the bytes received. flip() exposes exactly that
        // many.
        buf.flip()
        val n = buf.remaining()
        buf.get(out, 0, n)
        // Reset the buffer to its full capacity before it is queued again.
        buf.clear()
        if (!done.queue(buf)) throw IOException("requeue failed")
        return n
    }

    /** Turns the transceiver off, then cancels, reaps and closes outstanding requests. */
    fun stopStreaming() {
        // Stop the device first. Failure is ignored so the cleanup below still runs.
        runCatching { setTransceiverMode(MODE_OFF) }
        if (pending.isEmpty()) return
        pending.forEach { runCatching { it.cancel() } }
        // Wait for the cancelled requests to come back before closing them.
        // Bounded by a deadline so this never hangs.
        var reaped = 0
        // Reaping is capped at 500 ms in total.
        val deadline = System.nanoTime() + 500_000_000L
        while (reaped < pending.size && System.nanoTime() < deadline) {
            try {
                // A null result ends reaping early, while a timeout only retries until the
                // deadline.
                conn().requestWait(50) ?: break
                reaped++
            } catch (_: TimeoutException) {
                // keep waiting until reaped == pending.size or the deadline passes
            } catch (_: Exception) {
                break
            }
        }
        // Requests are closed even if not all were reaped.
        pending.forEach { runCatching { it.close() } }
        pending.clear()
    }

    companion object {
        const val USB_VID = 0x1D50
        val USB_PIDS = intArrayOf(0x6089, 0x604B, 0xCC15)

        fun isHackRf(dev: UsbDevice) =
            dev.vendorId == USB_VID && dev.productId in USB_PIDS

        fun find(manager: UsbManager): UsbDevice? =
            manager.deviceList.values.firstOrNull { isHackRf(it) }

        const val BYTES_PER_BLOCK = 16384
        const val SWEEP_STYLE_LINEAR = 0
        const val SWEEP_STYLE_INTERLEAVED = 1
        const val MODE_OFF = 0
        const val MODE_RECEIVE = 1
        const val MODE_RX_SWEEP = 5

        // libhackrf control request numbers
        private const val REQ_SET_TRANSCEIVER_MODE = 1
        private const val REQ_SET_FREQ = 16
        private const val REQ_SAMPLE_RATE_SET = 6
        private const val REQ_BASEBAND_FILTER_BW_SET = 7
        private const val REQ_BOARD_ID_READ = 14
        private const val REQ_VERSION_STRING_READ = 15
        private const val REQ_SET_LNA_GAIN = 19
        private const val REQ_SET_VGA_GAIN = 20
        private const val REQ_AMP_ENABLE = 17
        private const val REQ_ANTENNA_ENABLE = 23
        private const val REQ_BOARD_PARTID_SERIALNO_READ = 18
        private const val REQ_INIT_SWEEP = 26
        private const val REQ_RESET = 30

        // controlTransfer direction flags
        private const val OUT = 0x40 // LIBUSB_ENDPOINT_OUT | REQUEST_TYPE_VENDOR | RECIPIENT_DEVICE
        private const val IN = 0xC0  // LIBUSB_ENDPOINT_IN  | REQUEST_TYPE_VENDOR | RECIPIENT_DEVICE

        private const val CTRL_TIMEOUT_MS = 1000
    }
}
