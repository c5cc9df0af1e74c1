/*
 * Provides stateless median and windowed-maximum helpers over spectrum arrays, leaving the input
 * arrays unmodified.
 */
package com.milatia.hackrfmonitor.analysis

/** Small statistics helpers. */
object Stats {

    fun median(values: FloatArray): Float {
        // An empty input returns NaN rather than throwing.
        if (values.isEmpty()) return Float.NaN
        // Sorts a copy, so the caller's array keeps its order.
        val s = values.copyOf()
        s.sort()
        val m = s.size / 2
        // For an even size, this averages the two middle values: [1,3,5,7] gives m=2 and (3+5)/2 =
        // 4.
        return if (s.size % 2 == 1) s[m] else (s[m - 1] + s[m]) / 2f
    }

    fun median(values: DoubleArray): Double {
        if (values.isEmpty()) return Double.NaN
        val s = values.copyOf()
        s.sort()
        val m = s.size / 2
        return if (s.size % 2 == 1) s[m] else (s[m - 1] + s[m]) / 2.0
    }

    fun median(values: List<Double>): Double = median(values.toDoubleArray())

    /** Max power over [centerHz ± halfBwHz], or null
     *  if no bin falls in the window. */
    fun bandMax(
        freqsHz: DoubleArray,
        power: FloatArray,
        centerHz: Double,
        halfBwHz: Double,
    ): Float? {
        val lo = centerHz - halfBwHz
        val hi = centerHz + halfBwHz
        var best = Float.NEGATIVE_INFINITY
        var found = false
        for (i in freqsHz.indices) {
            val f = freqsHz[i]
            // The window bounds are inclusive, and power is read at the same index as freqsHz.
            if (f in lo..hi) {
                found = true
                if (power[i] > best) best = power[i]
            }
        }
        // found separates an empty window (null) from bins that are all negative infinity.
        return if (found) best else null
    }
}
