/*
 * Launches MainActivity with no HackRF attached and checks the empty main screen's titles. A
 * second test reads the manifest the way Android does for USB_DEVICE_ATTACHED: it finds exactly
 * one matching activity in this package and reads the device filter named by that activity's
 * meta-data. It then checks that the filter lists HackRfDevice's vendor ID paired with each of its
 * product IDs. After that it plugs the device in through a broadcast and grants permission to
 * reach the ready state.
 */
package com.milatia.hackrfmonitor

import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.UsbManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.milatia.hackrfmonitor.stubs.Host
import com.milatia.hackrfmonitor.ui.MainActivity
import com.milatia.hackrfmonitor.usb.HackRfDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.xmlpull.v1.XmlPullParser

/** Jobs 1 and 2: the app launched with no HackRF plugged in, then plugged in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * plugged = false makes Host detach the device before the activity starts, so the app opens
     * with nothing connected.
     */
    private val host = Host(compose, plugged = false)

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(host).around(compose)

    @Test
    fun launchShowsMainScreenWithoutHackRf() {
        val screen = host.screen()
        // Each text must appear as a whole screen text, not as part of one.
        for (text in listOf("HackRF FPV Monitor", "no HackRF — plug in via OTG", "VTX 5.3–6 GHz",
            "2.4 GHz ELRS", "900 MHz ELRS", "Ambient calibration", "Settings")) {
            assertTrue("$text in $screen", text in screen)
        }
    }

    @Test
    fun plugOpensAppAsksPermissionThenReady() {
        val app = RuntimeEnvironment.getApplication()
        // Android opens MainActivity for a device that matches res/xml/device_filter.
        val match = app.packageManager.queryIntentActivities(
            Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).setPackage(app.packageName), PackageManager.GET_META_DATA,
        ).single().activityInfo
        // single() fails unless exactly one activity in this package handles the attach intent.
        assertEquals(MainActivity::class.java.name, match.name)
        // The meta-data value under the attach action is the XML resource ID of the device filter.
        val filter = app.resources.getXml(match.metaData.getInt(UsbManager.ACTION_USB_DEVICE_ATTACHED))
        val ids = ArrayList<Pair<Int, Int>>()
        // Reads every event until the end of the document and keeps each usb-device tag's two IDs;
        // a missing attribute reads as 0.
        while (filter.next() != XmlPullParser.END_DOCUMENT) {
            if (filter.eventType == XmlPullParser.START_TAG && filter.name == "usb-device") {
                ids.add(filter.getAttributeIntValue(null, "vendor-id", 0) to filter.getAttributeIntValue(null, "product-id", 0))
            }
        }
        // Compares lists, so the filter must list the product IDs in the same order as USB_PIDS,
        // with no extra entries.
        assertEquals(HackRfDevice.USB_PIDS.map { HackRfDevice.USB_VID to it }, ids)

        host.step("plug")
        // An attached device without permission shows the permission prompt before Start is
        // offered.
        assertTrue("USB permission needed" in host.screen())
        host.tap("Grant USB")
        val screen = host.screen()
        assertTrue("HackRF One ready" in screen && "Start" in screen)
    }
}
