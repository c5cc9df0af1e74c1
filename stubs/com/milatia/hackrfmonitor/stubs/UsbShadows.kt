// Stand-in plumbing: Robolectric shadows (registered in src/test/resources/robolectric.properties)
// that route the app's USB host API calls to the HackRF One stand-in, HackRfStandIn.
package com.milatia.hackrfmonitor.stubs

import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.UsbRequest
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowUsbManager
import java.nio.ByteBuffer

/** Android's USB permission dialog, answered "Allow" as a user would tap it. */
@Implements(UsbManager::class)
class ShadowStandInUsbManager : ShadowUsbManager() {
    @Implementation
    fun requestPermission(device: UsbDevice, pi: PendingIntent) {
        grantPermission(device)
        pi.send(RuntimeEnvironment.getApplication(), 0, Intent()
            .putExtra(UsbManager.EXTRA_DEVICE, device)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
    }
}

@Implements(UsbDeviceConnection::class)
class ShadowStandInConnection {
    @Implementation
    fun claimInterface(intf: UsbInterface, force: Boolean): Boolean = HackRfStandIn.isAttached

    @Implementation
    fun releaseInterface(intf: UsbInterface): Boolean = true

    /**
     * Does nothing here, unlike Android, where closing releases the device connection.
     */
    @Implementation
    fun close() {}

    @Implementation
    fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int): Int =
        HackRfStandIn.control(requestType, request, value, index, buffer, length)

    @Implementation
    fun requestWait(timeout: Long): UsbRequest? = HackRfStandIn.requestWait(timeout)
}

@Implements(UsbRequest::class)
class ShadowStandInRequest {
    @RealObject
    private lateinit var real: UsbRequest

    /**
     * Ignores both arguments and always succeeds, unlike Android, which binds the request to that
     * endpoint and can fail.
     */
    @Implementation
    fun initialize(connection: UsbDeviceConnection, endpoint: UsbEndpoint): Boolean = true

    @Implementation
    fun queue(buffer: ByteBuffer): Boolean = HackRfStandIn.queue(real, buffer)

    @Implementation
    fun cancel(): Boolean = HackRfStandIn.cancel(real)

    @Implementation
    fun close() = HackRfStandIn.close(real)
}
