package com.milatia.hackrfmonitor.dsp

import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * Assembles per-FFT quarter-power blocks into full sweep rows.
 *
 * Each block contributes two quarters: quarter A placed at the block's tune frequency and
 * quarter B placed 10 MHz above it. A row completes when the sweep wraps back to startHz.
 */
class SweepAssembler(
    startMhz: Int,
    stopMhz: Int,
    private val proc: SweepProcessor
) {
    val startHz = startMhz * 1_000_000L
    val stopHz = stopMhz * 1_000_000L
    /**
     * Example: fftSize 1024 gives bins of 19531.25 Hz, so a 100 MHz span has 5120 bins.
     */
    val nBins = ((stopHz - startHz) / proc.binWidthHz).roundToInt()
    val freqsHz = DoubleArray(nBins) { startHz + (it + 0.5) * proc.binWidthHz } // bin-center freqs

    private val row = FloatArray(nBins) { Float.NaN }
    private val quarter = proc.fftSize / 4
    private var filled = 0
    private var started = false

    fun reset() {
        row.fill(Float.NaN)
        filled = 0
        started = false
    }

    /** Feed one block's header frequency + power spectrum.
     *  Returns a completed row (dense FloatArray, length nBins) when a sweep pass
     *  wraps back to startHz, else null. Bins not measured this pass are filled with
     *  the median of the measured ones. */
    fun addBlock(headerFreqHz: Long, pwr: FloatArray): FloatArray? {
        var completed: FloatArray? = null
        // A wrap is detected only when the header equals startHz exactly. The first block at
        // startHz only starts a pass, and blocks arriving before it are dropped.
        if (headerFreqHz == startHz && started && filled > 0) {
            completed = finishRow()
        }
        if (headerFreqHz == startHz) started = true
        if (!started) return completed

        val baseIdx = ((headerFreqHz - startHz) / proc.binWidthHz).roundToLong().toInt()
        // quarter A: starts at headerFreqHz
        placeQuarter(pwr, baseIdx, a = true)
        // quarter B: starts at headerFreqHz + 10MHz
        placeQuarter(pwr, baseIdx + (10_000_000 / proc.binWidthHz).roundToInt(), a = false)
        return completed
    }

    fun forceFinish(): FloatArray? = finishRow()

    private fun placeQuarter(pwr: FloatArray, atBin: Int, a: Boolean) {
        // A quarter that lands even partly outside the row is skipped whole.
        if (atBin < 0 || atBin + quarter > nBins) return
        val tmp = FloatArray(quarter)
        if (a) proc.copyQuarterA(pwr, tmp, 0) else proc.copyQuarterB(pwr, tmp, 0)
        for (i in 0 until quarter) {
            // Only bins that were still NaN are counted, so overwriting a bin does not add to
            // filled.
            if (row[atBin + i].isNaN()) filled++
            row[atBin + i] = tmp[i]
        }
    }

    private fun finishRow(): FloatArray? {
        val fracFilled = filled.toFloat() / nBins
        // A pass with less than half its bins measured yields null, but the row is still cleared.
        val out = if (fracFilled >= 0.5f) {
            val known = row.filter { !it.isNaN() }
            val fill = if (known.isEmpty()) -80f else known.sorted().let { s ->
                val m = s.size / 2
                // Even-sized lists use the mean of the middle two, e.g. [1,3,5,7] gives 4.
                if (s.size % 2 == 1) s[m] else (s[m - 1] + s[m]) / 2f
            }
            FloatArray(nBins) { if (row[it].isNaN()) fill else row[it] }
        } else null
        // started is left true, so the next pass keeps accumulating without waiting for startHz
        // again.
        row.fill(Float.NaN)
        filled = 0
        return out
    }
}
