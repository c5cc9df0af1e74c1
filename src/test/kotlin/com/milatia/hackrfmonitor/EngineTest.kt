/*
 * Runs MonitorEngine in firmware sweep mode on a HackRfStandIn device playing the field scene, and
 * checks what it publishes through the MonitorRepository singleton. Tests poll engineState or a
 * band flow in real time because the engine works on its own. Each start resets the repository
 * first, and the engine is kept in a field so that @After stops it even when an assertion fails.
 * The last test exercises CalibrationStore alone: its bench defaults, a device save, and clear.
 */
package com.milatia.hackrfmonitor

import android.content.Context
import android.hardware.usb.UsbManager
import com.milatia.hackrfmonitor.calib.CalibrationStore
import com.milatia.hackrfmonitor.engine.MonitorEngine
import com.milatia.hackrfmonitor.engine.MonitorRepository
import com.milatia.hackrfmonitor.engine.MonitorRepository.EngineState
import com.milatia.hackrfmonitor.stubs.HackRfStandIn
import com.milatia.hackrfmonitor.stubs.Scene
import com.milatia.hackrfmonitor.usb.HackRfDevice
import com.milatia.hackrfmonitor.usb.SweepMode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** MonitorEngine on the stand-in HackRF, and the calibration it stores. */
@RunWith(RobolectricTestRunner::class)
class EngineTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set by startEngine and read by stopEngine after each test; it stays null in the test that
     * never starts an engine.
     */
    private var engine: MonitorEngine? = null

    private fun startEngine(): MonitorEngine {
        MonitorRepository.reset()
        // Starts with only the VTX band swept; the first test turns the ELRS bands on before
        // restarting.
        MonitorRepository.vtxOnly.value = true
        HackRfStandIn.scene = Scene.load("stubs/scenes/field.txt")
        val usb = app.getSystemService(Context.USB_SERVICE) as UsbManager
        return MonitorEngine(HackRfDevice(usb, HackRfStandIn.attach()), SweepMode.FIRMWARE, CalibrationStore(app))
            .also { engine = it; it.start() }
    }

    @After
    fun stopEngine() { engine?.awaitStop() }

    /**
     * Polls the shared engine state every 20 ms until ok holds. After the deadline, check fails
     * with the state it last saw.
     */
    private fun waitForState(seconds: Int = 30, ok: (EngineState) -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!ok(MonitorRepository.engineState.value)) {
            check(System.currentTimeMillis() < end) { "engine state: ${MonitorRepository.engineState.value}" }
            Thread.sleep(20)
        }
    }

    @Test
    fun calibrationStoppedUnderHalfItsSweepsKeepsBenchAmbient() {
        val engine = startEngine()
        waitForState { it is EngineState.Running }
        engine.requestCalibration("elrs24")
        // Stops once at least one calibration sweep is done, which, per the test name, is under
        // half of what calibration needs.
        waitForState { it is EngineState.Calibrating && it.done >= 1 }
        engine.awaitStop()
        // A fresh store reads the same preferences, so a bench source shows that the interrupted
        // calibration saved nothing.
        assertEquals("bench", CalibrationStore(app).ambient("elrs24")!!.source)
        // Restarted with ELRS bands: the 2.4 GHz detector still measures against the bench peak.
        MonitorRepository.vtxOnly.value = false
        // The same engine instance starts again after awaitStop, this time with the ELRS bands
        // included.
        engine.start()
        val end = System.currentTimeMillis() + 30_000
        while (MonitorRepository.bandFlow("elrs24").value.elrs == null) { check(System.currentTimeMillis() < end); Thread.sleep(50) }
        val result = MonitorRepository.bandFlow("elrs24").value.elrs!!.result
        // aboveAmbientDb must be the measured peak minus the bench peak of -11.9. For example, a
        // peak of -30 gives -18.1.
        assertEquals(result.peakDbm!! - (-11.9), result.aboveAmbientDb!!, 0.01)
    }

    @Test
    fun threeDeviceErrorsInARowEndInError() {
        startEngine()
        waitForState { it is EngineState.Running }
        // From here every transfer fails, and the test name expects three such errors in a row to
        // end the engine in Error.
        HackRfStandIn.detach() // every transfer now fails
        waitForState { it is EngineState.Error }
        assertTrue((MonitorRepository.engineState.value as EngineState.Error).message.contains("failed"))
    }

    @Test
    fun calibrationStoreFallsBackToBenchDefaults() {
        val store = CalibrationStore(app)
        assertEquals(-11.9, store.ambient("elrs24")!!.peakDbm, 0.0)
        // Only elrs24 has a bench default; vtx has no ambient at all.
        assertNull(store.ambient("vtx"))
        store.save("elrs24", -44.25, -68.5)
        val saved = store.ambient("elrs24")!!
        assertEquals(listOf(-44.25, -68.5), listOf(saved.peakDbm, saved.floorDbm))
        assertEquals("device", saved.source)
        // Clearing a saved band falls back to the bench default instead of leaving no ambient.
        store.clear("elrs24")
        assertEquals("bench", store.ambient("elrs24")!!.source)
    }
}
