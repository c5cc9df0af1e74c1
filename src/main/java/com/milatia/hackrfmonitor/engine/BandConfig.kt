package com.milatia.hackrfmonitor.engine

import com.milatia.hackrfmonitor.analysis.ElrsBand

/**
 * Tunerprofil för ett band. [SCHEDULE] anger i vilken ordning profilerna
 * avlöser varandra.
 */
data class BandConfig(
    val id: String,
    val name: String,
    val kind: BandKind,
    val loMhz: Int,
    val hiMhz: Int,
    /** Sweep-FFT-storlek. */
    val fftSize: Int,
    /** Dwell i antal sweeps. */
    val dwellSweeps: Int,
    val amp: Boolean,
    val lnaDb: Int = 32,
    val vgaDb: Int = 30,
    /** ELRS-band om kind = ELRS, annars null. */
    val elrsBand: ElrsBand? = null
) {
    companion object {
        /**
         * VTX spans 5288–5962 MHz (674 MHz wide) with amp on, unlike both ELRS profiles.
         */
        val VTX = BandConfig(
            id = "vtx", name = "VTX 5.3–6 GHz", kind = BandKind.VTX,
            loMhz = 5288, hiMhz = 5962,
            fftSize = 32, dwellSweeps = 18, amp = true
        )
        /**
         * Sweep limits come from ElrsBand, so changing that band's range also moves this profile.
         */
        val ELRS24 = BandConfig(
            id = "elrs24", name = "2.4 GHz ELRS", kind = BandKind.ELRS,
            loMhz = ElrsBand.BAND_24.sweepLoMhz, hiMhz = ElrsBand.BAND_24.sweepHiMhz,
            fftSize = 64, dwellSweeps = 30, amp = false,
            elrsBand = ElrsBand.BAND_24
        )
        val ELRS900 = BandConfig(
            id = "elrs900", name = "900 MHz ELRS", kind = BandKind.ELRS,
            loMhz = ElrsBand.BAND_900.sweepLoMhz, hiMhz = ElrsBand.BAND_900.sweepHiMhz,
            fftSize = 64, dwellSweeps = 30, amp = false,
            elrsBand = ElrsBand.BAND_900
        )

        /**
         * ALL lists each profile once, while SCHEDULE repeats VTX. Use ALL wherever every band
         * must appear exactly once.
         */
        val ALL = listOf(VTX, ELRS24, ELRS900)
        /**
         * Rotationsschema: VTX varannan gång, ELRS-banden turas om däremellan.
         */
        val SCHEDULE = listOf(VTX, ELRS24, VTX, ELRS900)
    }
}
