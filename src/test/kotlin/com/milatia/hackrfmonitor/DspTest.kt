package com.milatia.hackrfmonitor

import com.milatia.hackrfmonitor.dsp.SweepAssembler
import com.milatia.hackrfmonitor.dsp.SweepProcessor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.roundToInt
import kotlin.math.sin

class DspTest {
    // fftSize 32: 625 kHz bins, a quarter is 8 bins (5 MHz); 100–140 MHz is 64 bins.
    private val proc = SweepProcessor(32)

    /** A power spectrum whose value is its index, so placed quarters show where they came from. */
    private val ramp = FloatArray(32) { it.toFloat() }

    @Test
    fun assemblerPlacesQuartersAndCompletesOnWrap() {
        val asm = SweepAssembler(100, 140, proc)
        assertNull(asm.addBlock(120_000_000, ramp)) // before the pass starts at 100 MHz: dropped
        for (mhz in listOf(100L, 105L, 120L, 125L)) assertNull(asm.addBlock(mhz * 1_000_000, ramp))
        val row = asm.addBlock(100_000_000, ramp)!!
        val a = FloatArray(8) { 21f + it } // quarter A: bins 5N/8+1.., at the block frequency
        val b = FloatArray(8) { 5f + it }  // quarter B: bins N/8+1.., 10 MHz above it
        assertArrayEquals(a + a + b + b + a + a + b + b, row, 0f)
    }

    @Test
    fun assemblerFillsGapsWithMedianAndDropsUnderHalfRows() {
        val asm = SweepAssembler(100, 140, proc)
        for (mhz in listOf(100L, 105L, 120L)) asm.addBlock(mhz * 1_000_000, ramp)
        val row = asm.addBlock(100_000_000, ramp)!! // 48 of 64 bins measured
        // The 125 MHz block's bins get the median of the 48 measured: (12 + 21) / 2.
        assertEquals(List(16) { 16.5f }, row.slice(40 until 48) + row.slice(56 until 64))
        assertNull("under half measured", asm.addBlock(100_000_000, ramp))
    }

    @Test
    fun toneLandsInItsBinAtExpectedLevel() {
        val block = ByteArray(2 * 32)
        for (n in 0 until 32) { // a full-scale complex tone 2.5 MHz above the LO: bin 4
            val ph = 2 * PI * 2.5e6 * n / 20e6
            block[2 * n] = (127 * cos(ph)).roundToInt().toByte()
            block[2 * n + 1] = (127 * sin(ph)).roundToInt().toByte()
        }
        val p = proc.powerSpectrum(block, 0, block.size)
        assertEquals(4, p.indices.maxBy { p[it] })
        // |Σ x·w| / N with the Hann window's sum (N - 1) / 2 = 15.5
        assertEquals(20 * log10(127.0 / 128 * 15.5 / 32), p[4].toDouble(), 0.05)
    }
}
