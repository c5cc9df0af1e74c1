package com.milatia.hackrfmonitor.analysis

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Drone VTX channel database: the six bands (R/F/E/A/B/L), 8 channels each.
 */
object VtxChannels {

    data class Channel(val name: String, val band: String, val index: Int, val freqMhz: Double) {
        val freqHz: Double get() = freqMhz * 1_000_000.0
    }

    data class Candidate(
        val name: String, val band: String, val freqMhz: Double,
        /** Absolute offset from the channel frequency, rounded to 0.01 MHz. */
        val deltaMhz: Double, val close: Boolean,
    )

    /**
     * Channel numbers follow table position, not frequency order (A and E descend or jump), and
     * some frequencies repeat across bands, e.g. 5880 is both F8 and R7.
     */
    val BANDS: Map<String, IntArray> = linkedMapOf(
        "L" to intArrayOf(5333, 5373, 5413, 5453, 5493, 5533, 5573, 5613),
        "A" to intArrayOf(5865, 5845, 5825, 5805, 5785, 5765, 5745, 5725),
        "B" to intArrayOf(5733, 5752, 5771, 5790, 5809, 5828, 5847, 5866),
        "E" to intArrayOf(5705, 5685, 5665, 5645, 5885, 5905, 5925, 5945),
        "F" to intArrayOf(5740, 5760, 5780, 5800, 5820, 5840, 5860, 5880),
        "R" to intArrayOf(5658, 5695, 5732, 5769, 5806, 5843, 5880, 5917),
    )

    /** Band order used when sorting candidates. */
    val BAND_PRIORITY = listOf("R", "F", "E", "A", "B", "L")

    val ALL: List<Channel> = BANDS.flatMap { (band, freqs) ->
        freqs.mapIndexed { i, f -> Channel("$band${i + 1}", band, i + 1, f.toDouble()) }
    }

    const val VIEW_LOW_MHZ = 5288
    const val VIEW_HIGH_MHZ = 5962
    const val VIEW_PAD_MHZ = 45

    /**
     * Return every channel within [tolHz] (default 6 MHz) of [freqHz], sorted by
     * band priority (R/F/E/A/B/L) then ascending frequency delta.
     * Candidates within [veryCloseHz] (default 2 MHz) are marked [close].
     */
    fun candidatesFor(
        freqHz: Double,
        tolHz: Double = 6_000_000.0,
        veryCloseHz: Double = 2_000_000.0,
    ): List<Candidate> {
        // A band missing from the priority list sorts after all listed bands via rank 99.
        val rank = BAND_PRIORITY.withIndex().associate { (i, b) -> b to i }
        return ALL.mapNotNull { ch ->
            val delta = abs(ch.freqHz - freqHz)
            // Both tolerance bounds are inclusive.
            if (delta <= tolHz) {
                // Rounds to 0.01 MHz: a 1,234,567 Hz offset gives 123.4567, rounded to 123, so
                // 1.23 MHz.
                Candidate(ch.name, ch.band, ch.freqMhz, (delta / 1_000_000 * 100).roundToInt() / 100.0,
                    delta <= veryCloseHz)
            } else null
        }.sortedWith(compareBy({ rank[it.band] ?: 99 }, { it.deltaMhz }))
    }
}
