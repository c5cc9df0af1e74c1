package com.milatia.hackrfmonitor.analysis

/** An ExpressLRS chip band: the sweep range to capture and the TX band to focus on. */
data class ElrsBand(
    val id: String,
    val name: String,
    val sweepLoMhz: Int,
    val sweepHiMhz: Int,
    val focusLoMhz: Double,
    val focusHiMhz: Double,
) {
    companion object {
        /**
         * The detector scores only bins inside focusLoMhz..focusHiMhz; the wider sweep range is
         * never scored.
         */
        val BAND_24 = ElrsBand("elrs24", "2.4G ELRS", 2100, 2500, 2400.0, 2483.0)
        val BAND_900 = ElrsBand("elrs900", "900M ELRS", 700, 1200, 860.0, 930.0)
    }
}
