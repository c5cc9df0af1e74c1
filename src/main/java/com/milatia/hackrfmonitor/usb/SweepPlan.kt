/*
 * Bundles a sweep's frequency range, FFT size, gains and amp flag.
 */
package com.milatia.hackrfmonitor.usb

import com.milatia.hackrfmonitor.dsp.SweepProcessor

/** Resolved sweep parameters. */
data class SweepPlan(
    val startMhz: Int,
    val stopMhzRequested: Int,
    val fftSize: Int,
    val lnaDb: Int,
    val vgaDb: Int,
    val amp: Boolean,
) {
    /**
     * Computed once at construction, so it may differ from stopMhzRequested.
     */
    val stopMhz: Int = SweepProcessor.normalizeStopMhz(startMhz, stopMhzRequested)
}
