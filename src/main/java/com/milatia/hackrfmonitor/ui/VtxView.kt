package com.milatia.hackrfmonitor.ui

/**
 * Fixed, detector-matched view mapping: the lower VTX band is not mapped
 * linearly against the full range. Lower VTX gets a fixed left fraction of
 * the display, upper VTX the rest.
 */
data class VtxView(
    val loMhz: Double,
    val hiMhz: Double,
    val splitMhz: Double = 5640.0, // boundary between lower and upper VTX detector ranges
    val leftFrac: Float = 0.12f,
) {
    /** Frequency -> x position fraction (0..1) on the shared VTX axis. */
    fun xFrac(fMhz: Double): Float {
        // Out-of-range input pins to the axis ends. With lo 5300 and hi 5950, 5640 maps to 0.12
        // and 5795 to 0.56.
        val f = fMhz.coerceIn(loMhz, hiMhz)
        // splitMhz must lie strictly between loMhz and hiMhz, or a segment divides by zero.
        return if (f <= splitMhz) {
            (((f - loMhz) / (splitMhz - loMhz)).toFloat()) * leftFrac
        } else {
            leftFrac + (((f - splitMhz) / (hiMhz - splitMhz)).toFloat()) * (1f - leftFrac)
        }
    }

    /** Inverse of xFrac, for mapping a tap position back to a frequency. */
    fun freqAt(frac: Float): Double = if (frac <= leftFrac) {
        // frac is not clamped, so values outside 0..1 extrapolate past loMhz or hiMhz.
        loMhz + (frac / leftFrac) * (splitMhz - loMhz)
    } else {
        splitMhz + ((frac - leftFrac) / (1f - leftFrac)) * (hiMhz - splitMhz)
    }
}
