package com.milatia.hackrfmonitor.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.milatia.hackrfmonitor.analysis.Stats
import com.milatia.hackrfmonitor.engine.MonitorRepository

// Colormap control points: position in [0, 1], then R, G, B.
private val STOPS = arrayOf(
    floatArrayOf(0.0f, 0x0D.toFloat(), 0x08.toFloat(), 0x20.toFloat()),
    floatArrayOf(0.25f, 0x3B.toFloat(), 0x52.toFloat(), 0x8B.toFloat()),
    floatArrayOf(0.5f, 0x21.toFloat(), 0x91.toFloat(), 0x8C.toFloat()),
    floatArrayOf(0.75f, 0x5E.toFloat(), 0xC9.toFloat(), 0x62.toFloat()),
    floatArrayOf(1.0f, 0xFD.toFloat(), 0xE7.toFloat(), 0x25.toFloat()),
)

private fun colormap(tIn: Float): Int {
    val t = tIn.coerceIn(0f, 1f)
    var lo = STOPS.first()
    var hi = STOPS.last()
    for (i in 0 until STOPS.size - 1) {
        if (t >= STOPS[i][0] && t <= STOPS[i + 1][0]) {
            lo = STOPS[i]; hi = STOPS[i + 1]; break
        }
    }
    // Guards against dividing by zero if two adjacent stops share a position.
    val span = (hi[0] - lo[0]).takeIf { it > 0f } ?: 1f
    // For example, t = 0.375 falls between stops 0.25 and 0.5, giving f = 0.5.
    val f = (t - lo[0]) / span
    val r = (lo[1] + f * (hi[1] - lo[1])).toInt()
    val g = (lo[2] + f * (hi[2] - lo[2])).toInt()
    val b = (lo[3] + f * (hi[3] - lo[3])).toInt()
    // Packs opaque ARGB. Because t is clamped, each channel stays between its two stop values,
    // inside 0..255.
    return (0xFF shl 24) or (r shl 16) or (g shl 8) or b
}

// db-range from the latest row: roughly "everything above the noise floor".
private fun dbRange(latest: FloatArray?): Pair<Float, Float> {
    val floor = latest?.let { Stats.median(it) } ?: -70f
    // The window always spans 50 dB. A median of -70 gives -74..-24.
    return (floor - 4f) to (floor + 46f)
}

fun buildWaterfallBitmap(rows: List<FloatArray>, height: Int, view: VtxView? = null): Bitmap? {
    if (rows.isEmpty()) return null
    val width = rows.last().size
    if (width == 0) return null
    val (vmin, vmax) = dbRange(rows.last())
    // Never divides by zero, because vmax - vmin is always 50.
    val scale = 1f / (vmax - vmin)
    // Precompute, per display column, which magnitude bin to sample. Without a view this
    // is a 1:1 pass-through; with one, it walks the *screen frequency* axis so each column
    // is a slice of the real spectrum.
    val srcBin = IntArray(width)
    for (x in 0 until width) {
        srcBin[x] = if (view == null) x else {
            // Samples the centre of each column rather than its left edge.
            val f = view.freqAt((x + 0.5f) / width)
            val frac = (f - view.loMhz) / (view.hiMhz - view.loMhz)
            // Clamp to the displayed band so off-band screen columns show the edge, not black.
            (frac * (width - 1)).toInt().coerceIn(0, width - 1)
        }
    }
    // Pixel rows beyond the available history keep the background colour, so a short history
    // leaves the lower part of the bitmap blank.
    val px = IntArray(width * height) { 0xFF0B0F14.toInt() }
    val n = minOf(height, rows.size)
    for (y in 0 until n) {
        val row = rows[rows.size - 1 - y] // newest row at the top
        for (x in 0 until width) {
            val t = (row[srcBin[x]] - vmin) * scale
            px[y * width + x] = colormap(t)
        }
    }
    val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    bmp.setPixels(px, 0, width, 0, 0, width, height)
    return bmp
}

@Composable
fun WaterfallView(
    rows: List<FloatArray>,
    revision: Long,
    view: VtxView? = null,
    modifier: Modifier = Modifier
        .fillMaxWidth()
        .height(110.dp),
) {
    // Keyed only on revision, so new rows or a new view are not drawn until revision changes. The
    // bitmap is always 160 rows tall and is stretched to fit the box.
    val bmp = remember(revision) { buildWaterfallBitmap(rows, MonitorRepository.WATERFALL_HISTORY, view) }
    Box(modifier.background(Color(0xFF0B0F14)), contentAlignment = Alignment.TopStart) {
        if (bmp != null) {
            // FilterQuality.None keeps bins as hard blocks when stretched, instead of blurring
            // them.
            Image(
                bitmap = bmp.asImageBitmap(),
                contentDescription = "waterfall",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds,
                filterQuality = FilterQuality.None,
            )
        }
    }
}

@Composable
fun SpectrumTrace(
    latest: FloatArray?,
    maxhold: FloatArray?,
    revision: Long,
    view: VtxView? = null,
    modifier: Modifier = Modifier.fillMaxWidth().height(80.dp),
) {
    Canvas(modifier.background(Color(0xFF0E141B))) {
        val row = latest ?: return@Canvas
        if (row.isEmpty()) return@Canvas
        val (vmin, vmax) = dbRange(row)
        val w = size.width
        val h = size.height
        // A single-bin row would make row.size - 1 zero, so it is raised to 1 to keep xOf finite.
        val nMinus1 = (row.size - 1).coerceAtLeast(1)

        fun xOf(i: Int) = if (view == null) w * i / nMinus1 else {
            // With a view, bin i sits at its *frequency*, then that frequency is
            // positioned on the current band window.
            val f = view.loMhz + (view.hiMhz - view.loMhz) * i / nMinus1
            view.xFrac(f) * w
        }
        fun yOf(v: Float): Float {
            val t = ((v - vmin) / (vmax - vmin)).coerceIn(0f, 1f)
            return h * (1f - t)
        }

        // Max-hold as a faint envelope first.
        if (maxhold != null && maxhold.size == row.size) {
            val mp = Path()
            mp.moveTo(xOf(0), yOf(maxhold[0]))
            for (i in 1 until maxhold.size) mp.lineTo(xOf(i), yOf(maxhold[i]))
            drawPath(mp, Color(0x66E0B040), style = Stroke(1.5f))
        }
        // Current trace.
        val p = Path()
        p.moveTo(xOf(0), yOf(row[0]))
        for (i in 1 until row.size) p.lineTo(xOf(i), yOf(row[i]))
        drawPath(p, Color(0xFF4FD1C5), style = Stroke(2f))
    }
}
