// Stand-in part: the RF scene that the HackRF One stand-in (HackRfStandIn) receives. Not app code.
package com.milatia.hackrfmonitor.stubs

import java.io.File
import java.util.Random
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * An RF scene written by the user, one emitter a line (`#` starts a comment). Levels are total
 * power in dB relative to full scale (0 = a sine at full 8-bit amplitude), frequencies in MHz:
 *
 *     noise <level>                   white receiver noise (when absent: -45)
 *     tone <MHz> <level>              a steady narrow carrier (analog video transmitter)
 *     wide <MHz> <width> <level>      a steady flat wideband signal (digital video, WiFi)
 *     hop <lo> <hi> <level> <duty>    a frequency hopper: in each block, with probability duty,
 *                                     a narrow burst on a random 1 MHz channel in lo..hi
 */
class Scene(private val noiseDb: Double, private val emitters: List<Emitter>) {

    sealed class Emitter {
        class Tone(val mhz: Double, val db: Double) : Emitter()
        class Wide(val mhz: Double, val widthMhz: Double, val db: Double) : Emitter()
        class Hop(val loMhz: Double, val hiMhz: Double, val db: Double, val duty: Double) : Emitter()
    }

    /** One complex carrier: offset from the LO (Hz), amplitude (8-bit units). */
    private class Carrier(val offsetHz: Double, val amp: Double)

    /**
     * Fills [out] from [offset] with [samples] interleaved signed 8-bit I/Q samples received at
     * 20 Msps with the LO at [loHz]: every emitter within ±10 MHz of the LO, plus the noise.
     */
    fun receive(loHz: Double, samples: Int, rnd: Random, out: ByteArray, offset: Int) {
        val i = DoubleArray(samples)
        val q = DoubleArray(samples)
        val sigma = FULL_SCALE * sqrt(10.0.pow(noiseDb / 10) / 2)
        for (n in 0 until samples) { i[n] = rnd.nextGaussian() * sigma; q[n] = rnd.nextGaussian() * sigma }
        for (c in carriers(loHz, rnd)) {
            if (c.offsetHz <= -HALF_SPAN_HZ || c.offsetHz >= HALF_SPAN_HZ) continue
            // Rotate a phasor sample by sample (random start phase) instead of calling cos/sin.
            val w = 2 * PI * c.offsetHz / SAMPLE_RATE
            val wr = cos(w); val wi = sin(w)
            val p0 = rnd.nextDouble() * 2 * PI
            var re = cos(p0) * c.amp; var im = sin(p0) * c.amp
            for (n in 0 until samples) {
                i[n] += re; q[n] += im
                val t = re * wr - im * wi
                im = re * wi + im * wr
                re = t
            }
        }
        for (n in 0 until samples) {
            out[offset + 2 * n] = i[n].roundToInt().coerceIn(-128, 127).toByte()
            out[offset + 2 * n + 1] = q[n].roundToInt().coerceIn(-128, 127).toByte()
        }
    }

    private fun carriers(loHz: Double, rnd: Random): List<Carrier> = emitters.flatMap { e ->
        when (e) {
            is Emitter.Tone -> listOf(Carrier(e.mhz * 1e6 - loHz, amplitude(e.db)))
            is Emitter.Wide -> {
                // Random-phase subcarriers every 250 kHz share the total power: a flat, noise-like band.
                val k = maxOf(1, (e.widthMhz / 0.25).roundToInt())
                val amp = FULL_SCALE * sqrt(10.0.pow(e.db / 10) / k)
                List(k) { Carrier((e.mhz - e.widthMhz / 2 + (it + 0.5) * e.widthMhz / k) * 1e6 - loHz, amp) }
            }
            is Emitter.Hop -> {
                val channels = maxOf(1, (e.hiMhz - e.loMhz).toInt())
                if (rnd.nextDouble() >= e.duty) emptyList()
                else listOf(Carrier((e.loMhz + rnd.nextInt(channels) + 0.5) * 1e6 - loHz, amplitude(e.db)))
            }
        }
    }

    private fun amplitude(db: Double) = FULL_SCALE * 10.0.pow(db / 20)

    companion object {
        const val SAMPLE_RATE = 20e6
        private const val HALF_SPAN_HZ = 10e6
        private const val FULL_SCALE = 127.0

        fun load(path: String): Scene = parse(File(path).readLines(), path)

        /** A malformed line stops with its line number. */
        fun parse(lines: List<String>, name: String): Scene {
            var noise = -45.0
            val emitters = ArrayList<Emitter>()
            for ((idx, raw) in lines.withIndex()) {
                val w = raw.substringBefore('#').trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
                if (w.isEmpty()) continue
                val v = w.drop(1).map { it.toDoubleOrNull() }
                fun bad(): Nothing = throw IllegalArgumentException("$name:${idx + 1}: malformed scene line: $raw")
                if (v.any { it == null }) bad()
                val n = v.filterNotNull()
                when {
                    w[0] == "noise" && n.size == 1 -> noise = n[0]
                    w[0] == "tone" && n.size == 2 -> emitters.add(Emitter.Tone(n[0], n[1]))
                    w[0] == "wide" && n.size == 3 && n[1] > 0 -> emitters.add(Emitter.Wide(n[0], n[1], n[2]))
                    w[0] == "hop" && n.size == 4 && n[1] > n[0] && n[3] in 0.0..1.0 ->
                        emitters.add(Emitter.Hop(n[0], n[1], n[2], n[3]))
                    else -> bad()
                }
            }
            return Scene(noise, emitters)
        }
    }
}
