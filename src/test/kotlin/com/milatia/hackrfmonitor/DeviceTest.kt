/*
 * Tests HackRfDevice against a Robolectric shadow of UsbDeviceConnection that records every
 * control transfer and answers with a scripted result. The shadow's settings and records live in a
 * companion object shared by every connection, so reset() restores them before each test. Each
 * test opens a device on a HackRfStandIn USB device, calls its setters, then checks the recorded
 * request type, request number, value, index and little-endian payload. The failure cases change
 * the claim result or the reply byte so that open() or a gain setter throws IOException with a
 * known message.
 */
package com.milatia.hackrfmonitor

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import com.milatia.hackrfmonitor.stubs.HackRfStandIn
import com.milatia.hackrfmonitor.usb.HackRfDevice
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** HackRfDevice's requests, recorded as the USB connection sees them. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceTest.RecordingConnection::class])
class DeviceTest {
    /**
     * Holds one recorded control transfer. data is a copy of the first length bytes of the
     * caller's buffer, so later writes to that buffer cannot change the record; a null buffer is
     * recorded as an empty array.
     */
    class Transfer(val type: Int, val request: Int, val value: Int, val index: Int, val data: ByteArray)

    @Implements(UsbDeviceConnection::class)
    class RecordingConnection {
        /**
         * Returns the scripted claim flag, so a test can make claimInterface fail and drive open()
         * down its error path.
         */
        @Implementation fun claimInterface(intf: UsbInterface, force: Boolean) = claim
        @Implementation fun releaseInterface(intf: UsbInterface) = true
        /**
         * The closed flag lets a test confirm that open() closes the connection after a failed
         * claim.
         */
        @Implementation fun close() { closed = true }
        /**
         * Records the transfer, answers a 0xC0 transfer by writing reply into byte 0 of the buffer
         * (buf!! assumes such calls always pass one), and reports all length bytes as transferred.
         */
        @Implementation
        fun controlTransfer(type: Int, request: Int, value: Int, index: Int, buf: ByteArray?, length: Int, timeout: Int): Int {
            sent.add(Transfer(type, request, value, index, buf?.copyOf(length) ?: ByteArray(0)))
            if (type == 0xC0) buf!![0] = reply
            return length
        }

        /**
         * Shared by every shadow instance and kept across tests, which is why reset() must clear
         * it before each one.
         */
        companion object {
            val sent = ArrayList<Transfer>()
            var claim = true
            var closed = false
            var reply: Byte = 1
        }
    }

    private val usb get() = RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE) as UsbManager
    /**
     * Address 0x81 has the USB IN direction bit set, and the type is bulk; open() looks for this
     * kind of endpoint.
     */
    private val bulkIn = UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)

    @Before
    fun reset() {
        RecordingConnection.sent.clear()
        RecordingConnection.claim = true
        RecordingConnection.closed = false
        RecordingConnection.reply = 1
    }

    /**
     * Opens the device before returning it, so each test's recorded transfers begin with whatever
     * open() sends.
     */
    private fun opened() = HackRfDevice(usb, HackRfStandIn.usbDevice(bulkIn)).apply { open() }

    /**
     * Packs each int as 4 little-endian bytes. For example, le(433, 920_000) gives 8 bytes: 433,
     * then 920000.
     */
    private fun le(vararg ints: Int) = ByteBuffer.allocate(4 * ints.size).order(ByteOrder.LITTLE_ENDIAN).apply { ints.forEach { putInt(it) } }.array()

    @Test
    fun frequencyAndSweepRequestEncodings() {
        val dev = opened()
        // 433_920_000 Hz splits into 433 MHz plus a remainder of 920_000 Hz, which is the payload
        // expected below.
        dev.setFrequency(433_920_000)
        dev.initSweep(2400, 2500, 32768, 20_000_000, 7_500_000)
        // Destructuring takes the first two records, so this passes only if open() sent no control
        // transfer before setFrequency.
        val (freq, sweep) = RecordingConnection.sent
        assertEquals(listOf(0x40, 16), listOf(freq.type, freq.request))
        assertArrayEquals(le(433, 920_000), freq.data)
        assertEquals(listOf(0x40, 26, 32768, 0), listOf(sweep.type, sweep.request, sweep.value, sweep.index))
        val b = ByteBuffer.wrap(sweep.data).order(ByteOrder.LITTLE_ENDIAN)
        // Kotlin evaluates listOf arguments left to right, so the buffer is read in order: two
        // 4-byte ints, one byte, then two shorts.
        assertEquals(listOf(20_000_000, 7_500_000, 1, 2400, 2500), listOf(b.int, b.int, b.get().toInt(), b.short.toInt(), b.short.toInt()))
        // Only the third argument differs from the accepted call (20000 instead of 32768), and
        // that is enough to throw.
        assertThrows(IllegalArgumentException::class.java) { dev.initSweep(2400, 2500, 20000, 20_000_000, 7_500_000) }
    }

    @Test
    fun gainIsRoundedAndARejectionThrows() {
        val dev = opened()
        dev.setLnaGain(37)
        // A request of 37 is sent as index 32, so the value is rounded down. Type 0xC0 means the
        // device answers with a byte, and the default reply of 1 is accepted.
        assertEquals(listOf(0xC0, 19, 32), RecordingConnection.sent.last().let { listOf(it.type, it.request, it.index) })
        // With a reply of 0, the next 0xC0 answer makes setVgaGain throw instead of returning.
        RecordingConnection.reply = 0
        assertEquals("set VGA gain rejected", assertThrows(IOException::class.java) { dev.setVgaGain(63) }.message)
    }

    @Test
    fun openFailsWithoutClaimOrBulkInEndpoint() {
        RecordingConnection.claim = false
        val unclaimed = HackRfDevice(usb, HackRfStandIn.usbDevice(bulkIn))
        assertEquals("claimInterface failed", assertThrows(IOException::class.java) { unclaimed.open() }.message)
        // assertFalse(a || !b) needs both conditions: the device is not open, and the shadow
        // connection was closed.
        assertFalse(unclaimed.isOpen || !RecordingConnection.closed)

        RecordingConnection.claim = true
        // This endpoint has the same IN address but the interrupt type, so open() fails because of
        // the type alone.
        val interrupt = UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1)
        val noBulk = HackRfDevice(usb, HackRfStandIn.usbDevice(interrupt))
        assertEquals("bulk IN endpoint not found", assertThrows(IOException::class.java) { noBulk.open() }.message)
        assertFalse(noBulk.isOpen)
    }
}
