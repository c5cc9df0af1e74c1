/*
 * Runs MainActivity end to end as a user would, through Compose and Host, with HackRfStandIn
 * playing scene files of field signals, a keyed controller, or noise alone. Host wraps the Compose
 * rule, so its setup runs before the activity launches and its teardown after the activity closes.
 * Tests tap and toggle by visible text, then poll the screen texts together with posted
 * notifications until an expected text appears or a timeout fails the test. Service start, wake
 * lock, notifications, stored settings and calibration are checked through Robolectric shadows and
 * the app's stores.
 */
package com.milatia.hackrfmonitor

import android.app.NotificationManager
import android.content.pm.ServiceInfo
import android.os.PowerManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.milatia.hackrfmonitor.calib.CalibrationStore
import com.milatia.hackrfmonitor.calib.SettingsStore
import com.milatia.hackrfmonitor.engine.MonitorRepository
import com.milatia.hackrfmonitor.engine.MonitorRepository.EngineState
import com.milatia.hackrfmonitor.stubs.HackRfStandIn
import com.milatia.hackrfmonitor.stubs.Host
import com.milatia.hackrfmonitor.stubs.Scene
import com.milatia.hackrfmonitor.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowPowerManager

/** Jobs 3 to 12, each run as a user runs it: MainActivity with the stand-in HackRF plugged in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class JobsTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    private val host = Host(compose)

    /**
     * Host is the outer rule, so attach or detach and the repository reset happen before
     * MainActivity starts, and detach happens after it finishes.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(host).around(compose)

    private val app get() = RuntimeEnvironment.getApplication()
    private val field = Scene.load("stubs/scenes/field.txt")
    private val controller = Scene.load("stubs/scenes/controller.txt")
    /**
     * A one-line scene with only noise at -45, used to make the VTX signals disappear.
     */
    private val quiet = Scene.parse(listOf("noise -45"), "quiet")

    /**
     * Checks screen texts and notifications together but returns only the screen. Between polls it
     * lets 0.3 s of real time pass with the main looper pumped.
     */
    private fun waitFor(what: String, seconds: Double = 40.0, done: (List<String>) -> Boolean): List<String> {
        val end = System.nanoTime() + (seconds * 1e9).toLong()
        while (true) {
            val screen = host.screen()
            if (done(screen + host.notifications())) return screen
            if (System.nanoTime() > end) fail("no $what after $seconds s: $screen ${host.notifications()}")
            host.waitSeconds(0.3)
        }
    }

    /**
     * Matches any text that contains part, not only an exact text.
     */
    private fun waitForText(part: String) = waitFor(part) { s -> s.any { part in it } }

    private fun start(scene: Scene) {
        // The scene is set before Start, so the engine's first sweep already sees it.
        HackRfStandIn.scene = scene
        host.tap("Grant USB")
        host.tap("Start")
        waitForText("· monitoring")
    }

    /** The 2.4 GHz panel's dB over ambient (it comes before the 900 MHz one). */
    private fun deltaAmbient(screen: List<String>) =
        screen.firstNotNullOfOrNull { Regex("Δamb (-?\\d+) dB").find(it) }?.groupValues?.get(1)?.toInt()

    /**
     * Lists the notifications whose title begins with the VTX R2 alert, in Host's "title | text"
     * form.
     */
    private fun vtxAlerts() = host.notifications().filter { it.startsWith("VTX R2 active") }

    @Test
    fun startRunsForegroundServiceAndShowsDevice() {
        start(field)
        assertTrue("HackRF One · fw ${HackRfStandIn.VERSION} · monitoring" in host.screen())
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE, host.service!!.foregroundServiceType)
        // The wake lock taken on Start must still be held while the engine runs.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertTrue(host.notifications().any { it.startsWith("HackRF monitor running | ") })
    }

    @Test
    fun startWithHackRfGoneShowsError() {
        host.tap("Grant USB")
        // With the device gone and no broadcast sent, the app still shows it as ready, so Start
        // itself must detect the problem.
        HackRfStandIn.detach() // pulled out, and the broadcast missed
        host.tap("Start")
        assertTrue("error: HackRF not connected (or USB permission missing)" in host.screen())
        // No service is created when Start fails.
        assertNull(host.service)
    }

    @Test
    fun vtxPanelShowsAnalogAndDigitalTransmitters() {
        start(field)
        val screen = waitFor("both VTX signals") { s ->
            s.any { it.startsWith("R2 · analog · ") } && s.any { Regex("[A-Z]\\d · digital · -\\d+ dBm").matches(it) }
        }
        // The floor line must match in full: a negative whole-dBm value.
        assertTrue(screen.any { Regex("floor -\\d+ dBm").matches(it) })
    }

    @Test
    fun fullscreenVtxOpensAndCloses() {
        start(field)
        waitForText("R2 · analog")
        // ⛶ opens the full-screen VTX view, which hides the main title. It must close both by ✕
        // and by Android back.
        host.tap("⛶")
        var screen = host.screen()
        assertTrue("✕" in screen && "HackRF FPV Monitor" !in screen && screen.any { it.startsWith("R2 · analog") })
        host.tap("✕")
        assertTrue("HackRF FPV Monitor" in host.screen())
        host.tap("⛶")
        host.step("back")
        screen = host.screen()
        assertTrue("HackRF FPV Monitor" in screen && "✕" !in screen)
    }

    @Test
    fun elrsPanelsShowKeyedControllers() {
        // Saves a -50 dBm ambient peak for both ELRS bands before start, so both detectors measure
        // against it instead of the bench default.
        for (band in listOf("elrs24", "elrs900")) CalibrationStore(app).save(band, -50.0, -68.0)
        start(controller)
        // VTX-only mode starts on (see the next test), so this toggle turns the ELRS bands on.
        host.toggle("VTX only (fast refresh)")
        val screen = waitFor("two TX ACTIVE verdicts") { s -> s.count { it == "TX ACTIVE (bound or searching)" } == 2 }
        // Both panels must show the full hop, spread, intermittency, peak and Δamb line, with a
        // positive Δamb.
        assertEquals(2, screen.count { Regex("\\d+ hops · \\d+ MHz spread · interm \\d+ dB · peak -\\d+ dBm · Δamb \\d+ dB").matches(it) })
        assertTrue(screen.any { it.startsWith("controller transmitting") })
    }

    @Test
    fun vtxOnlySkipsElrsBandsAndIsStored() {
        start(field)
        waitForText("R2 · analog")
        var screen = host.screen()
        // Each ELRS panel shows both texts while VTX-only mode is on.
        assertEquals(2, screen.count { it == "paused (VTX only)" })
        assertEquals(2, screen.count { it == "first dwell pending…" })
        assertTrue(SettingsStore(app).vtxOnlyMode)
        host.toggle("VTX only (fast refresh)")
        assertFalse(SettingsStore(app).vtxOnlyMode)
        screen = waitFor("ELRS verdicts") { s -> s.none { it == "first dwell pending…" } }
        assertTrue(screen.none { it == "paused (VTX only)" })
    }

    @Test
    fun recordAmbientStoresPeakThatDetectorUses() {
        // Index 0 is the first Record button. It is disabled until monitoring runs.
        compose.onAllNodesWithText("Record")[0].assertIsNotEnabled() // nothing to record while stopped
        start(field)
        host.toggle("VTX only (fast refresh)")
        waitFor("a 2.4 GHz verdict") { s -> deltaAmbient(s) != null }
        // Against the bench default of -11.9 dBm, the field scene's 2.4 GHz peak is more than 20
        // dB below ambient.
        assertTrue("far under the bench default", deltaAmbient(host.screen())!! < -20)
        host.tap("Record", 1)
        // Recording shows its progress out of 90 sweeps before it finishes.
        waitFor("recording progress") { s -> s.any { Regex("\\d+/90 sweeps").matches(it) } }
        waitForText("(recorded ")
        val ambient = CalibrationStore(app).ambient("elrs24")!!
        assertEquals("device", ambient.source)
        // The screen must show the stored peak rounded to one decimal, which ties the text to what
        // CalibrationStore saved.
        assertTrue(host.screen().any { it.startsWith("peak ${"%.1f".format(ambient.peakDbm)} dBm (recorded ") })
        // The 2.4 GHz detector now measures against the recorded peak, not the bench default.
        waitFor("a verdict against the recorded peak") { s -> deltaAmbient(s)!! > -10 }
    }

    @Test
    fun settingsPersistAcrossLaunchesAndManualModeSweeps() {
        // These three switches start on. Recreating the activity then checks that their off state
        // was stored and reloaded.
        host.toggle("firmware sweep (fast)")
        host.toggle("notify: VTX channel goes active")
        host.toggle("notify: ELRS controller keyed up")
        compose.activityRule.scenario.recreate()
        assertTrue("manual retune (fallback)" in host.screen())
        // All three stored flags must now be false.
        with(SettingsStore(app)) { assertFalse(sweepModeFirmware || notifyVtx || notifyElrs) }
        start(field)
        waitFor("both VTX signals in manual mode") { s ->
            s.any { it.startsWith("R2 · analog · ") } && s.any { " · digital · " in it }
        }
    }

    @Test
    fun alertsAfterGracePeriodOncePerCooldownAndOpenApp() {
        start(field)
        waitForText("R2 · analog")
        // Ten seconds after R2 first shows, no alert is expected: a grace period.
        host.waitSeconds(10.0)
        assertTrue("no alert in the grace period", vtxAlerts().isEmpty())
        // The running notification lists R2 as active even though no alert was posted.
        waitForText("HackRF monitor running | VTX: R2+")
        // Going quiet and then back to field makes R2 go active again after the grace period,
        // which is what raises the alert.
        HackRfStandIn.scene = quiet
        waitForText("no VTX detected")
        HackRfStandIn.scene = field
        waitFor("the VTX alert") { it.any { n -> n.startsWith("VTX R2 active | analog video on R2, -") } }
        val nm = app.getSystemService(NotificationManager::class.java)!!
        val alert = shadowOf(nm).allNotifications.first { it.extras.getCharSequence("android.title") == "VTX R2 active" }
        // Tapping the alert must open MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(alert.contentIntent).savedIntent.component!!.className)
        // Cancelling first means that any alert found afterwards must be a new one.
        nm.cancelAll()
        HackRfStandIn.scene = quiet
        waitForText("no VTX detected")
        HackRfStandIn.scene = field
        waitForText("R2 · analog")
        // R2 goes active a second time within the cool-down, so after one more second no alert is
        // expected.
        host.waitSeconds(1.0)
        assertTrue("no second alert in the cool-down", vtxAlerts().isEmpty())
    }

    @Test
    fun elrsAlertWhenControllerKeysUp() {
        // A -50 dBm stored peak lets the controller scene count as keyed above ambient.
        CalibrationStore(app).save("elrs24", -50.0, -68.0)
        start(field)
        host.toggle("VTX only (fast refresh)")
        // Waits out the grace period before the controller appears, so that keying up raises an
        // alert.
        host.waitSeconds(10.0)
        HackRfStandIn.scene = controller
        waitFor("the ELRS alert") { it.any { n -> n.startsWith("2.4G ELRS: TX keyed up | ") } }
    }

    @Test
    fun stopEndsEngineWakeLockAndNotification() {
        start(field)
        host.tap("Stop")
        val screen = host.screen()
        assertTrue("HackRF One ready" in screen && "Start" in screen)
        // Stopping returns the engine to Idle, not Error.
        assertEquals(EngineState.Idle, MonitorRepository.engineState.value)
        assertNull(host.service)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertTrue(host.notifications().none { it.startsWith("HackRF monitor running") })
    }

    @Test
    fun unplugWhileRunningStopsWithError() {
        start(field)
        // Sends the DETACHED broadcast, unlike the pulled-out case above, so the running engine
        // stops with its own error.
        host.step("unplug")
        assertTrue("error: HackRF unplugged" in host.screen())
        assertEquals(EngineState.Error("HackRF unplugged"), MonitorRepository.engineState.value)
        assertNull(host.service)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }
}
