/*
 * Feeds synthetic sweep rows over 2400–2483 MHz to ElrsDetector and checks its verdict, hop count,
 * spread, intermittency, confidence and level above ambient. rows() builds ten rows at a -70 dB
 * floor and puts each hop at full level in exactly one row, so hops look intermittent. Its steady
 * callback writes constant signals into all ten rows. Each test varies the hop count, peak level,
 * ambient peak or frequency coverage to reach one verdict.
 */
package com.milatia.hackrfmonitor

import com.milatia.hackrfmonitor.analysis.ElrsBand
import com.milatia.hackrfmonitor.analysis.ElrsDetector
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ElrsDetectorTest {
    private val floor = -70f
    // 2400–2483 MHz in 0.5 MHz bins: the 2.4 GHz focus band.
    private val freqs = DoubleArray(167) { (2400.0 + it * 0.5) * 1e6 }

    /**
     * Truncates toward zero. For example, 2402 MHz maps to bin 4 and 2467 MHz to bin 134.
     */
    private fun bin(mhz: Double) = ((mhz - 2400.0) / 0.5).toInt()

    /** Ten rows of flat floor; hop k bursts to [peak] at hopsMhz[k], in row k % 10 only. */
    private fun rows(hopsMhz: List<Double>, peak: Float, steady: (FloatArray) -> Unit = {}) =
        List(10) { r ->
            FloatArray(freqs.size) { floor }.also { row ->
                hopsMhz.forEachIndexed { k, f -> if (k % 10 == r) row[bin(f)] = peak }
                // Runs after the hops are placed, so a steady value overwrites a hop that falls on
                // the same bin.
                steady(row)
            }
        }

    /**
     * 2402, 2407 … 2467 MHz, which spans 65 MHz. Hops k and k+10 share a row, so rows 0–3 hold two
     * bursts and rows 4–9 hold one.
     */
    private val fourteenHops = List(14) { 2402.0 + 5 * it }

    @Test
    fun keyedControllerIsTxActiveAboveAmbientElseAmbient() {
        val hopRows = rows(fourteenHops, -20f)
        val r = ElrsDetector(ElrsBand.BAND_24, ambientPeakDbm = -40.0).detect(freqs, hopRows)
        assertEquals("tx_active", r.verdict)
        assertTrue(r.present)
        assertEquals(14, r.nHops)
        assertEquals(65.0, r.hopSpreadMhz, 1e-6)
        // Each hop bin is at -20 dB in one row and at the floor in nine, so the difference is (-20
        // + 70) · 9/10 = 45.
        assertEquals(45.0, r.intermittencyDb, 1e-3) // (peak - floor) * 9/10: one burst in ten rows
        assertEquals(1.0, r.confidence, 1e-9)
        // The -20 dB peak minus the -40 dB ambient peak gives 20.
        assertEquals(20.0, r.aboveAmbientDb!!, 1e-3)

        // The same rows measured against a -25 dB ambient are only 5 dB above it, and the verdict
        // becomes ambient.
        val near = ElrsDetector(ElrsBand.BAND_24, ambientPeakDbm = -25.0).detect(freqs, hopRows)
        assertEquals("ambient", near.verdict)
        assertFalse(near.present)
    }

    @Test
    fun faintHoppingIsWeakWithWeightedConfidence() {
        // The intermittency is (-45 + 70) · 0.9 = 22.5, and the confidence terms give 0.183 + 0.3
        // + 0.12 ≈ 0.60.
        val r = ElrsDetector(ElrsBand.BAND_24).detect(freqs, rows(fourteenHops, -45f))
        assertEquals("weak", r.verdict)
        // 0.4 · (22.5 - 12) / 23 + 0.3 · 1 + 0.3 · (25 - 15) / 25, to two decimals
        assertEquals(0.6, r.confidence, 1e-9)
    }

    @Test
    fun steadyCarriersWideSignalsAndTooFewHopsAreQuiet() {
        // With no hops, the peak argument is unused. The callback puts a carrier and a 20 MHz
        // block into every row, so nothing varies between rows.
        val steady = rows(emptyList(), 0f) { row ->
            row[bin(2410.0)] = -20f // a continuous carrier
            for (b in bin(2430.0)..bin(2450.0)) row[b] = -30f // wideband, WiFi-like
        }
        assertEquals("quiet", ElrsDetector(ElrsBand.BAND_24).detect(freqs, steady).verdict)
        // Three hops, even at -20 dB, give quiet with confidence 0.
        val few = ElrsDetector(ElrsBand.BAND_24).detect(freqs, rows(listOf(2410.0, 2420.0, 2430.0), -20f))
        assertEquals("quiet", few.verdict)
        assertEquals(0.0, few.confidence, 0.0)
    }

    @Test
    fun missingDataOrFocusBand() {
        val none = ElrsDetector(ElrsBand.BAND_24).detect(freqs, emptyList())
        assertEquals("quiet" to "no data", none.verdict to none.note)
        // 2100–2199 MHz lies wholly below the focus band. sweeps still counts the three rows
        // given.
        val below = DoubleArray(100) { (2100.0 + it) * 1e6 }
        val r = ElrsDetector(ElrsBand.BAND_24).detect(below, List(3) { FloatArray(100) { floor } })
        assertEquals("focus sub-band not covered by sweep", r.note)
        assertEquals(3, r.sweeps)
    }
}
