// Stand-in for the HackRF One, a USB device that is not rebuilt: it answers the USB host API calls
// that usb/HackRfDevice makes (through the shadows in UsbShadows.kt) with I/Q computed from a Scene.
package com.milatia.hackrfmonitor.stubs

import android.content.Context
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.UsbRequest
import android.hardware.usb.IUsbSerialReader
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowUsbManager
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Random
import java.util.concurrent.TimeoutException

object HackRfStandIn {
    const val VENDOR_ID = 0x1D50
    const val PRODUCT_ID = 0x6089
    const val BLOCK_BYTES = 16384
    const val VERSION = "2024.02.1"
    private val SERIAL = intArrayOf(0x0000_0000, 0x0000_0000, 0x4a0b_1c2d, 0x3e5f_6071)
    private val PART_ID = intArrayOf(0xa000_cb3c.toInt(), 0x0052_4f4b)

    /** The scene the device receives: the file named by the system property `scene`, or noise alone. */
    @Volatile var scene: Scene = System.getProperty("scene")?.let { Scene.load(it) } ?: Scene.parse(emptyList(), "noise")

    private val lock = Object()
    private val rnd = Random()
    private var device: UsbDevice? = null
    private var mode = 0
    private var loHz = 0.0
    private var sweepFreqs = LongArray(0)
    private var sweepOffsetHz = 0
    private var sweepIndex = 0
    private val queued = ArrayDeque<Pair<UsbRequest, ByteBuffer>>()
    private val cancelled = ArrayDeque<UsbRequest>()

    private fun usbManager(context: Context) = context.getSystemService(Context.USB_SERVICE) as UsbManager

    /** Plugs the HackRF in: the app sees it in UsbManager.deviceList, without permission yet. */
    fun attach(context: Context = RuntimeEnvironment.getApplication()): UsbDevice {
        val dev = usbDevice(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0))
        synchronized(lock) {
            mode = 0; queued.clear(); cancelled.clear(); device = dev
        }
        Shadow.extract<ShadowUsbManager>(usbManager(context)).addOrUpdateUsbDevice(dev, false)
        return dev
    }

    /** A HackRF One's USB descriptor, interface 0 holding [endpoints]. */
    fun usbDevice(vararg endpoints: UsbEndpoint): UsbDevice {
        val intf = UsbInterface(0, 0, null, 0xFF, 0xFF, 0xFF).apply { setEndpoints(endpoints) }
        val cfg = UsbConfiguration(1, null, 0x80, 250).apply { setInterfaces(arrayOf(intf)) }
        return UsbDevice.Builder(
            "/dev/bus/usb/001/002", VENDOR_ID, PRODUCT_ID, 0, 0, 0, "stand-in", "HackRF One", "1.0",
            arrayOf(cfg), null, false, false, false, false, false,
        ).build(object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String?) = SERIAL.joinToString("") { "%08x".format(it) }
        })
    }

    /** Unplugs it: gone from UsbManager, and every later transfer fails. */
    fun detach(context: Context = RuntimeEnvironment.getApplication()): UsbDevice? {
        val dev = synchronized(lock) { device.also { device = null; lock.notifyAll() } } ?: return null
        Shadow.extract<ShadowUsbManager>(usbManager(context)).removeUsbDevice(dev)
        return dev
    }

    val isAttached: Boolean get() = synchronized(lock) { device != null }

    /** A vendor control request as HackRfDevice sends it; returns the byte count, or -1 on failure. */
    fun control(requestType: Int, request: Int, value: Int, index: Int, data: ByteArray?, length: Int): Int =
        synchronized(lock) {
            if (device == null) return -1
            val le = data?.let { ByteBuffer.wrap(it, 0, length).order(ByteOrder.LITTLE_ENDIAN) }
            when (requestType to request) {
                IN to 14 -> reply(data, byteArrayOf(2))
                IN to 15 -> reply(data, VERSION.toByteArray(Charsets.US_ASCII))
                IN to 18 -> reply(data, ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
                    .apply { (PART_ID + SERIAL).forEach { putInt(it) } }.array())
                IN to 19 -> reply(data, byteArrayOf(if (index in 0..40 && index % 8 == 0) 1 else 0))
                IN to 20 -> reply(data, byteArrayOf(if (index in 0..62 && index % 2 == 0) 1 else 0))
                OUT to 1 -> when (value) {
                    0, 1 -> { mode = value; lock.notifyAll(); 0 }
                    5 -> if (sweepFreqs.isEmpty()) -1 else { mode = 5; sweepIndex = 0; lock.notifyAll(); 0 }
                    else -> -1
                }
                OUT to 16 -> if (le == null || length != 8) -1 else {
                    loHz = le.int * 1e6 + le.int; length
                }
                // Requests 6, 7, 17 and 23 only have their length checked (request 6 must carry 8
                // bytes) and get that length back. Nothing from them is stored, and the same holds
                // for the values that requests 19 and 20 accept. Scene.receive always produces
                // samples at 20 Msps, so the I/Q never depends on these requests, whereas a HackRF
                // One applies them.
                OUT to 6 -> if (length == 8) length else -1
                OUT to 7, OUT to 17, OUT to 23 -> length
                OUT to 26 -> if (le == null || length != 13) -1 else initSweep(le, value or (index shl 16))
                OUT to 30 -> { mode = 0; 0 }
                else -> -1
            }
        }

    private fun reply(buf: ByteArray?, bytes: ByteArray): Int {
        if (buf == null) return -1
        val n = minOf(buf.size, bytes.size)
        bytes.copyInto(buf, 0, 0, n)
        return n
    }

    /** init sweep: step (4), offset (4), style (1), start MHz (2), stop MHz (2), little-endian. */
    private fun initSweep(le: ByteBuffer, numBytes: Int): Int {
        val step = le.int
        val offset = le.int
        val style = le.get().toInt()
        val start = le.short.toLong() and 0xFFFF
        val stop = le.short.toLong() and 0xFFFF
        if (numBytes % BLOCK_BYTES != 0 || step <= 0 || style !in 0..1 || stop <= start) return -1
        val freqs = ArrayList<Long>()
        var f = start * 1_000_000
        while (f < stop * 1_000_000) {
            freqs.add(f)
            if (style == 1) freqs.add(f + step / 4)
            f += step
        }
        sweepFreqs = freqs.toLongArray()
        sweepOffsetHz = offset
        return 13
    }

    fun queue(req: UsbRequest, buf: ByteBuffer): Boolean = synchronized(lock) {
        if (device == null) return false
        queued.addLast(req to buf); lock.notifyAll(); true
    }

    fun cancel(req: UsbRequest): Boolean = synchronized(lock) {
        if (!queued.removeAll { it.first === req }) return false
        cancelled.addLast(req); lock.notifyAll(); true
    }

    fun close(req: UsbRequest) {
        synchronized(lock) { queued.removeAll { it.first === req }; cancelled.remove(req) }
    }

    /**
     * Hands back a cancelled request once, else the oldest queued one with its buffer filled by the
     * next block (position = bytes written); null once unplugged; TimeoutException when idle.
     */
    fun requestWait(timeoutMs: Long): UsbRequest? = synchronized(lock) {
        var waited = false
        while (true) {
            if (device == null) return null
            cancelled.removeFirstOrNull()?.let { return it }
            if (queued.isNotEmpty() && mode != 0) break
            // Any wakeup counts as the one allowed wait. A notifyAll from an unrelated call, such
            // as a queue while mode is 0 or a mode change with nothing queued, throws
            // TimeoutException before timeoutMs has passed, unlike Android's requestWait. A
            // timeout of 0 or less waits 1000 ms here.
            if (waited) throw TimeoutException()
            lock.wait(if (timeoutMs > 0) timeoutMs else 1000)
            waited = true
        }
        val (req, buf) = queued.removeFirst()
        val block = ByteArray(minOf(BLOCK_BYTES, buf.remaining()))
        if (mode == 5) {
            val f = sweepFreqs[sweepIndex]
            sweepIndex = (sweepIndex + 1) % sweepFreqs.size
            block[0] = 0x7F; block[1] = 0x7F
            for (k in 0 until 8) block[2 + k] = (f shr (8 * k)).toByte()
            scene.receive((f + sweepOffsetHz).toDouble(), (block.size - 10) / 2, rnd, block, 10)
        } else {
            scene.receive(loHz, block.size / 2, rnd, block, 0)
        }
        buf.put(block)
        req
    }

    private const val OUT = 0x40
    private const val IN = 0xC0
}
