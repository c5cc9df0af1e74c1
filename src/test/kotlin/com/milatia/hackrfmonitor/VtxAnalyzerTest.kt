/*
 * Feeds synthetic VTX sweep frames over 5288–5968 MHz to VtxAnalyzer and checks how it classifies
 * and labels channels. frame() builds a -65 dB floor with a 0.5 dB ripple, plus an optional narrow
 * carrier at 5695 MHz and an optional flat 20 MHz block. run() sends the same frame several times
 * to one analyzer, which keeps state between updates, and returns only the last analysis. That
 * state is what lets the tests check lock-on after repeated frames, hold at a middle level, and a
 * label kept through drift.
 */
package com.milatia.hackrfmonitor

import com.milatia.hackrfmonitor.analysis.VtxAnalysis
import com.milatia.hackrfmonitor.analysis.VtxAnalyzer
import com.milatia.hackrfmonitor.analysis.VtxChannels
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.abs

class VtxAnalyzerTest {
    // The VTX sweep: 5288–5968 MHz in 0.625 MHz bins.
    private val freqs = DoubleArray(1088) { 5288e6 + (it + 0.5) * 625e3 }

    /** Floor -65 dB with a 3-bin carrier [analogDb] over it at 5695 MHz and a flat 20 MHz block at [digitalMhz]. */
    private fun frame(analogDb: Double?, digitalMhz: Double? = null) = FloatArray(freqs.size) { i ->
        val mhz = freqs[i] / 1e6
        when {
            // Frequencies lie at bin centres, so only bins 650–652 (5694.56, 5695.19 and 5695.81
            // MHz) are within 1 MHz: the three-bin carrier.
            analogDb != null && abs(mhz - 5695) < 1.0 -> (-65 + analogDb).toFloat()
            // Within 10 MHz of the centre covers 32 bins of 0.625 MHz, a flat block at -40 dB, or
            // 25 dB over the floor.
            digitalMhz != null && abs(mhz - digitalMhz) < 10 -> -40f
            else -> -65f + (i % 3) * 0.5f
        }
    }

    /**
     * Returns the analysis from the last update; earlier results only change the analyzer's
     * internal state.
     */
    private fun VtxAnalyzer.run(frames: Int, frame: FloatArray): VtxAnalysis {
        var a: VtxAnalysis? = null
        repeat(frames) { a = update(freqs, frame, 0.1) }
        return a!!
    }

    @Test
    fun narrowCarrierIsAnalogFlatBlockIsDigital() {
        val a = VtxAnalyzer().run(30, frame(40.0, 5740.0))
        val kinds = a.signals.associate { it.primary to it.kind }
        assertEquals("analog", kinds["R2"])
        // Every signal other than R2 must be a single digital one, namely the 5740 MHz block.
        assertEquals(listOf("digital"), a.signals.filter { it.primary != "R2" }.map { it.kind })
        assertTrue(a.channels.single { it.name == "R2" }.active)
    }

    @Test
    fun channelLocksOnlyWithOccupancyAndHoldsUntilBelowOff() {
        val vtx = VtxAnalyzer() // ON at 12 dB, OFF below 7 dB
        // One 25 dB frame is above the ON level but still not enough frames to lock.
        assertFalse("one strong frame is not a lock", "R2" in vtx.run(1, frame(25.0)).active)
        assertTrue("R2" in vtx.run(20, frame(25.0)).active)
        // 10 dB lies between the OFF (7) and ON (12) levels, so the existing lock holds.
        assertTrue("10 dB holds a lock", "R2" in vtx.run(3, frame(10.0)).active)
        // Ten frames without the carrier drop the lock.
        assertFalse("R2" in vtx.run(10, frame(null)).active)
    }

    @Test
    fun digitalLabelSurvivesSmallDrift() {
        val vtx = VtxAnalyzer()
        val first = vtx.run(30, frame(null, 5740.0)).signals.single()
        // The block moves 8 MHz from 5740 to 5748, and 100 frames give the analyzer time to follow
        // it.
        val later = vtx.run(100, frame(null, 5748.0)).signals.single()
        assertTrue("centre followed the drift", later.freqMhz - first.freqMhz > 5)
        // A fresh label would now be another channel; the remembered one is still within 14 MHz.
        assertTrue(VtxChannels.candidatesFor(later.freqMhz * 1e6).first().name != first.primary)
        assertEquals(first.primary, later.primary)
    }

    @Test
    fun candidatesSortByBandPriorityThenDistance() {
        // Sorting by band priority puts R7 and F8 ahead of E5 even though all three are close to
        // 5880 MHz.
        val c = VtxChannels.candidatesFor(5880e6)
        assertEquals(listOf("R7", "F8", "E5"), c.map { it.name })
        assertEquals(listOf(true, true, false), c.map { it.close })
        assertEquals(5.0, c.last().deltaMhz, 0.0)
        // 5300 MHz has no channel nearby, so the list is empty.
        assertTrue(VtxChannels.candidatesFor(5300e6).isEmpty())
    }
}
