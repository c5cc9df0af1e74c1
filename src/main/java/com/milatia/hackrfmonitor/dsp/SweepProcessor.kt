package com.milatia.hackrfmonitor.dsp

/**
 * Per-FFT-block DSP:
 *   - window coefficient: 0.5 * (1.0 - cos(2*PI*i/(N-1)))  [Hann]
 *   - normalization: value * 0.0078125 (1/128)
 *   - FFT: radix-2 Cooley-Tukey, normalized by 1/N
 *   - power: 10*log10(re^2+im^2); bins with squared magnitude <= 1e-14 -> -140 flat
 */
class SweepProcessor(val fftSize: Int) {
    companion object {
        const val SAMPLE_RATE_HZ = 20_000_000
        const val OFFSET_HZ = SAMPLE_RATE_HZ * 30 / 80        // 7.5 MHz
        const val FILTER_BW_HZ = SAMPLE_RATE_HZ * 3 / 4       // 15 MHz
        const val TUNE_STEP_MHZ = 20
        /** Round stop up so that stop - start is a whole number of 20 MHz steps. */
        fun normalizeStopMhz(startMhz: Int, stopMhz: Int): Int {
            // Ceiling division. Example: start 2400, stop 2490 gives (90+19)/20 = 5 steps, so stop
            // becomes 2500.
            val steps = (stopMhz - startMhz + TUNE_STEP_MHZ - 1) / TUNE_STEP_MHZ
            return startMhz + steps * TUNE_STEP_MHZ
        }
    }

    /**
     * Example: fftSize 1024 gives 19531.25 Hz per bin.
     */
    val binWidthHz: Double = SAMPLE_RATE_HZ.toDouble() / fftSize
    private val quarter = fftSize / 4

    // pre-computed Hann window
    private val window = FloatArray(fftSize) { i ->
        (0.5 * (1.0 - Math.cos(2.0 * Math.PI * i / (fftSize - 1)))).toFloat()
    }

    // reusable working buffers (allocated once, reused per block)
    private val re = FloatArray(fftSize)
    private val im = FloatArray(fftSize)
    /**
     * The returned array is this buffer itself, so the next call overwrites it. Callers must copy
     * out what they need first.
     */
    private val pwr = FloatArray(fftSize) // full power array, only quarter slices are read out

    /**
     * @param block raw interleaved signed 8-bit IQ
     * @param dataOffset index of the first IQ byte within [block]
     * @param dataLen number of bytes from [dataOffset] to use. Only the last [fftSize]
     *   samples are transformed; a block with fewer samples is rejected.
     * @return power array length fftSize; dB values, NOT yet binned to display resolution
     */
    fun powerSpectrum(block: ByteArray, dataOffset: Int, dataLen: Int): FloatArray {
        val samples = dataLen / 2
        require(samples >= fftSize) { "block too short for FFT" }
        // Each sample takes two bytes (I, Q). Example: dataLen 2100 with fftSize 1024 gives 1050
        // samples, so the read starts 52 bytes past dataOffset.
        val start = dataOffset + (samples - fftSize) * 2
        for (i in 0 until fftSize) {
            // Signed bytes -128..127 scale to about -1..1.
            re[i] = (block[start + 2 * i].toFloat() * window[i]) * (1f / 128f)
            im[i] = (block[start + 2 * i + 1].toFloat() * window[i]) * (1f / 128f)
        }

        Fft.forward(re, im)

        // normalize by 1/N + real^2+imag^2 -> log, clamp flat
        val invN = 1f / fftSize
        for (i in 0 until fftSize) {
            re[i] *= invN
            im[i] *= invN
        }
        for (i in 0 until fftSize) {
            val sq = re[i] * re[i] + im[i] * im[i]
            // The threshold is 10*log10(1e-14) = -140 dB, so the clamp meets the log curve with no
            // jump.
            pwr[i] = if (sq > 1e-14f) {
                (10.0 / Math.log(10.0) * Math.log(sq.toDouble())).toFloat()
            } else {
                -140f
            }
        }
        return pwr
    }

    /** Quarter A: copies fftSize/4 values starting at offset 5*fftSize/8+1. */
    fun copyQuarterA(pwr: FloatArray, out: FloatArray, outOffset: Int) {
        // Example: fftSize 1024 copies indices 641..896.
        System.arraycopy(pwr, (5 * fftSize / 8) + 1, out, outOffset, quarter)
    }

    /** Quarter B: copies fftSize/4 values starting at offset fftSize/8+1. */
    fun copyQuarterB(pwr: FloatArray, out: FloatArray, outOffset: Int) {
        // Example: fftSize 1024 copies indices 129..384.
        System.arraycopy(pwr, (fftSize / 8) + 1, out, outOffset, quarter)
    }
}
