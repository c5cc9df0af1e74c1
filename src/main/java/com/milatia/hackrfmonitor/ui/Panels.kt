/*
 * Draws the monitor's Compose panels: a shared palette, card and header chrome, the inline and
 * fullscreen VTX views, and the ELRS panel. Each panel reads one MonitorRepository.BandUi
 * snapshot. The VTX views build one VtxView from the first and last entries of freqsMhz and hand
 * it to the ruler, the waterfall, the spectrum trace and every channel overlay, so channel markers
 * fall on the same x positions as the traces. The VTX-only switch writes both the repository's
 * live flag and the persisted setting, and ElrsPanel is told through its paused flag when that
 * mode has stopped its band.
 */
package com.milatia.hackrfmonitor.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milatia.hackrfmonitor.analysis.*
import com.milatia.hackrfmonitor.calib.SettingsStore
import com.milatia.hackrfmonitor.engine.MonitorRepository
import kotlin.math.roundToInt

/**
 * Shared palette; TextDim and QuietGrey mark inactive or secondary text, while ActiveGreen,
 * DigitalPurple and WarnAmber carry state.
 */
val PanelBg = Color(0xFF121A23)
val TextDim = Color(0xFF8FA3B8)
val AccentTeal = Color(0xFF4FD1C5)
val ActiveGreen = Color(0xFF48BB78)
val WarnAmber = Color(0xFFECC94B)
val DigitalPurple = Color(0xFFB794F4)
val QuietGrey = Color(0xFF718096)

/** Bands labeled by the channel ruler. */
val LABELED_VTX_BANDS = listOf("L", "A", "B", "R")

/**
 * Keyed by the same letters as LABELED_VTX_BANDS; any band in VtxChannels.BANDS without an entry
 * here is drawn faint grey by ChannelOverlay and is not labeled by ChannelRuler.
 */
val BAND_COLORS = mapOf(
    "L" to Color(0xFF7C8AA0),
    "A" to Color(0xFFFFB454),
    "B" to Color(0xFFC98BFF),
    "R" to Color(0xFF39B8FF),
)
private val FAINT_GRID = Color(0xFFAAB9CD)

/**
 * Vertical channel-center lines drawn over a spectrum panel. Bands in [BAND_COLORS]
 * use their band color; other bands get a faint grey so the colored channels
 * stand out. Same [VtxView] as the waterfall/trace so lines align with the traces.
 */
@Composable
fun ChannelOverlay(view: VtxView, modifier: Modifier) {
    Canvas(modifier) {
        for ((band, freqs) in VtxChannels.BANDS) {
            // Colored bands get half alpha and other bands only 0.12, so unlisted channels sit in
            // the background.
            val c = BAND_COLORS[band]?.copy(alpha = 0.5f) ?: FAINT_GRID.copy(alpha = 0.12f)
            for (f in freqs) {
                // xFrac gives the channel's horizontal fraction of the view, scaled here to canvas
                // pixels.
                val x = view.xFrac(f.toDouble()) * size.width
                drawLine(c, Offset(x, 0f), Offset(x, size.height), strokeWidth = 1.5f)
            }
        }
    }
}

/**
 * Labeled channel markers showing the band letter + channel number at each
 * channel's frequency. Rows stack by band so L/A/B/R channels at nearby frequencies
 * don't collide. Positions use the same x-mapping via [view].
 */
@Composable
fun ChannelRuler(view: VtxView) {
    // Height is one 12 dp row per labeled band, so four bands give a 48 dp ruler.
    BoxWithConstraints(Modifier.fillMaxWidth().height((LABELED_VTX_BANDS.size * 12).dp)) {
        val width = maxWidth
        for ((ri, band) in LABELED_VTX_BANDS.withIndex()) {
            val c = BAND_COLORS[band] ?: FAINT_GRID
            // A labeled band missing from VtxChannels.BANDS is skipped, leaving its row empty.
            val freqs = VtxChannels.BANDS[band] ?: continue
            for ((i, f) in freqs.withIndex()) {
                // The width in Dp times the fraction gives a Dp offset; with a 360 dp width and a
                // fraction of 0.5 the label starts at 180 − 7 = 173 dp, roughly centering it on
                // the channel.
                val x = width * view.xFrac(f.toDouble())
                Text(
                    "$band${i + 1}",
                    modifier = Modifier.offset(x = x - 7.dp, y = (ri * 12).dp),
                    color = c,
                    fontSize = 8.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 8.sp,
                )
            }
        }
    }
}

@Composable
fun SectionCard(content: @Composable () -> Unit) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = PanelBg),
    ) {
        Column(Modifier.padding(12.dp)) { content() }
    }
}

/**
 * The dot is green only when live; the weighted spacer pushes the subtitle and any trailing
 * content to the right edge.
 */
@Composable
fun PanelHeader(title: String, subtitle: String, live: Boolean, trailing: @Composable (() -> Unit)? = null) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier
                .size(8.dp)
                .background(if (live) ActiveGreen else QuietGrey, RoundedCornerShape(4.dp)),
        )
        Spacer(Modifier.width(8.dp))
        Text(title, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.weight(1f))
        Text(subtitle, color = TextDim, fontSize = 12.sp)
        if (trailing != null) {
            Spacer(Modifier.width(10.dp))
            trailing()
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun VtxPanel(ui: MonitorRepository.BandUi, live: Boolean, onFullscreen: (() -> Unit)? = null) {
    SectionCard {
        val a = ui.vtx
        PanelHeader(
            "VTX 5.3–6 GHz",
            a?.let { "floor ${it.floorDbm.roundToInt()} dBm" } ?: "waiting for data",
            live,
            trailing = if (onFullscreen != null) {
                {
                    // Opens the fullscreen VTX view.
                    Text(
                        "⛶",
                        modifier = Modifier.clickable(onClick = onFullscreen),
                        color = AccentTeal,
                        fontSize = 16.sp,
                    )
                }
            } else null,
        )
        Spacer(Modifier.height(6.dp))
        // VTX-only mode toggle, persisted via SettingsStore.
        val ctx = LocalContext.current
        // Remembered with no key, so one SettingsStore serves every recomposition of this panel.
        val settings = remember { SettingsStore(ctx) }
        // Collecting the repository flag recomposes the switch whenever vtxOnly changes from
        // anywhere.
        val vtxOnly by MonitorRepository.vtxOnly.collectAsState()
        Row(verticalAlignment = Alignment.CenterVertically) {
            Spacer(Modifier.weight(1f))
            Text("VTX only (fast refresh)", color = TextDim, fontSize = 11.sp)
            Switch(
                checked = vtxOnly,
                onCheckedChange = {
                    MonitorRepository.vtxOnly.value = it
                    settings.vtxOnlyMode = it
                },
                modifier = Modifier.padding(start = 4.dp),
            )
        }
        // View spans the live freq range, with fallback edges before data arrives.
        val lo = ui.freqsMhz.firstOrNull() ?: VtxChannels.VIEW_LOW_MHZ.toDouble()
        // Before any frequencies arrive, the view falls back to VIEW_LOW_MHZ up to a fixed 5968
        // MHz edge, so the ruler still renders.
        val hi = ui.freqsMhz.lastOrNull() ?: 5968.0
        val view = VtxView(lo, hi)
        ChannelRuler(view)
        // The overlay uses matchParentSize so its lines span exactly the box the waterfall
        // measured.
        Box {
            WaterfallView(ui.rows, ui.revision, view)
            ChannelOverlay(view, Modifier.matchParentSize())
        }
        Spacer(Modifier.height(4.dp))
        Box {
            SpectrumTrace(ui.rows.lastOrNull(), ui.maxhold, ui.revision, view)
            ChannelOverlay(view, Modifier.matchParentSize())
        }
        Spacer(Modifier.height(8.dp))
        // With no analysis yet nothing is shown here; with an analysis but no signals a "no VTX
        // detected" line replaces the chips.
        if (a == null || a.signals.isEmpty()) {
            if (a != null) Text("no VTX detected", color = TextDim, fontSize = 12.sp)
            if (a != null) Spacer(Modifier.height(8.dp))
        } else {
            // FlowRow wraps the signal chips onto further lines when they overflow the card width.
            androidx.compose.foundation.layout.FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                for (sig in a.signals) {
                    Text(
                        "${sig.primary} · ${sig.kind} · ${sig.powerDbm.roundToInt()} dBm",
                        color = if (sig.kind == "digital") DigitalPurple else ActiveGreen,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
        }
        // The grid needs channel states, so it appears only once an analysis exists.
        if (a != null) VtxGrid(a)
    }
}

/** A compact band × 8-channel grid: GREEN=active, PURPLE=digital, teal shade = margin. */
@Composable
private fun VtxGrid(a: VtxAnalysis) {
    // Indexes channel states by name such as "A1"; if two share a name, the later one wins.
    val byName = a.channels.associateBy { it.name }
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        // Rows cover every band in VtxChannels.BANDS, not only the labeled ones, and each row
        // always has eight cells whether or not a state exists.
        for (band in VtxChannels.BANDS.keys) {
            Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Top) {
                Text(band, modifier = Modifier.width(14.dp), color = TextDim, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                for (i in 1..8) {
                    val st = byName["$band$i"]
                    // A channel with no state counts as zero margin, giving a clear cell.
                    val m = st?.marginDb ?: 0.0
                    // Margin is scaled against 30 dB and clamped: 15 dB gives 0.5 and an alpha of
                    // 0.275, 30 dB or more caps at 0.55, and negative margins give no tint.
                    val shade = (m / 30.0).coerceIn(0.0, 1.0)
                    val bg = when {
                        // An active digital channel is checked first, so it shows purple rather
                        // than the green used for other active channels.
                        st?.active == true && st.kind == "digital" -> DigitalPurple.copy(alpha = 0.85f)
                        st?.active == true -> ActiveGreen.copy(alpha = 0.85f)
                        else -> AccentTeal.copy(alpha = (shade * 0.55).toFloat())
                    }
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(22.dp)
                            .background(bg, RoundedCornerShape(4.dp)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Black numbers stay readable on the solid active fills, and dim numbers
                        // sit on the teal shades.
                        Text("$i", color = if (st?.active == true) Color.Black else TextDim,
                            fontSize = 10.sp, textAlign = TextAlign.Center)
                    }
                }
            }
        }
    }
}

/**
 * Fullscreen VTX waterfall + spectrum + ruler. Back or the ✕ closes it; the view
 * mapping matches the inline panel so channel markers line up.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FullscreenVtx(ui: MonitorRepository.BandUi, onClose: () -> Unit) {
    // The system back gesture calls the same onClose as the ✕ button.
    BackHandler(onBack = onClose)
    val lo = ui.freqsMhz.firstOrNull() ?: VtxChannels.VIEW_LOW_MHZ.toDouble()
    val hi = ui.freqsMhz.lastOrNull() ?: 5968.0
    val view = VtxView(lo, hi)
    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0xFF0B0F14))) {
        Column(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 10.dp, vertical = 6.dp),
        ) {
            ChannelRuler(view)
            // Waterfall gets 62% of the remaining height, spectrum 38%.
            Box(Modifier.fillMaxWidth().weight(0.62f)) {
                // Unlike the inline panel, both plots here fill their weighted boxes instead of
                // using their own heights.
                WaterfallView(ui.rows, ui.revision, view, Modifier.fillMaxSize())
                ChannelOverlay(view, Modifier.matchParentSize())
            }
            Spacer(Modifier.height(4.dp))
            Box(Modifier.fillMaxWidth().weight(0.38f)) {
                SpectrumTrace(ui.rows.lastOrNull(), ui.maxhold, ui.revision, view, Modifier.fillMaxSize())
                ChannelOverlay(view, Modifier.matchParentSize())
            }
            // A missing analysis is treated as an empty signal list, so no chips or spacer are
            // drawn.
            val sigs = ui.vtx?.signals ?: emptyList()
            if (sigs.isNotEmpty()) {
                Spacer(Modifier.height(4.dp))
                androidx.compose.foundation.layout.FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    for (sig in sigs) {
                        Text(
                            "${sig.primary} · ${sig.kind} · ${sig.powerDbm.roundToInt()} dBm",
                            color = if (sig.kind == "digital") DigitalPurple else ActiveGreen,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }
        // Placed after the Column inside the Box, so the ✕ is drawn on top of the ruler in the
        // top-right corner.
        Text(
            "✕",
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(10.dp)
                .background(Color(0x66121A23), RoundedCornerShape(14.dp))
                .clickable { onClose() }
                .padding(horizontal = 10.dp, vertical = 2.dp),
            color = Color.White,
            fontSize = 20.sp,
        )
    }
}

/**
 * Shows one ELRS band's plots and its hopping verdict; paused covers the VTX-only mode, in which
 * this band is not being refreshed.
 */
@Composable
fun ElrsPanel(title: String, ui: MonitorRepository.BandUi, live: Boolean, paused: Boolean = false) {
    SectionCard {
        val b = ui.elrs
        PanelHeader(
            title,
            // While paused (VTX-only mode), say so instead of showing the last floor.
            when {
                paused -> "paused (VTX only)"
                else -> b?.result?.floorDbm?.let { "floor ${it.roundToInt()} dBm" } ?: "waiting for data"
            },
            live && !paused,
        )
        Spacer(Modifier.height(8.dp))
        // No VtxView is passed, so these plots use their default frequency mapping and draw no
        // channel overlay.
        WaterfallView(ui.rows, ui.revision)
        Spacer(Modifier.height(4.dp))
        SpectrumTrace(ui.rows.lastOrNull(), ui.maxhold, ui.revision)
        Spacer(Modifier.height(8.dp))
        if (b == null) {
            Text("first dwell pending…", color = TextDim, fontSize = 12.sp)
            // Returning from the card's content lambda ends this card's content here, so nothing
            // below is drawn until the first result exists.
            return@SectionCard
        }

        // Any verdict besides the three listed, including an unknown string, falls back to grey
        // "quiet".
        val (vcolor, vtext) = when (b.verdict) {
            "ambient" -> WarnAmber to "FHSS = ambient WiFi/BT"
            "weak" -> Color(0xFF63B3ED) to "faint hopping"
            "tx_active" -> ActiveGreen to "TX ACTIVE (bound or searching)"
            else -> QuietGrey to "quiet"
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "${(b.confidenceSmoothed * 100).roundToInt()}%",
                color = vcolor,
                fontSize = 34.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.width(12.dp))
            Column {
                Text(vtext, color = vcolor, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                val r = b.result
                // A missing peak prints as a dash, and a missing above-ambient figure drops that
                // segment from the line entirely.
                val peak = r.peakDbm?.let { "${it.roundToInt()}" } ?: "—"
                val amb = r.aboveAmbientDb?.let { " · Δamb ${it.roundToInt()} dB" } ?: ""
                Text(
                    "${r.nHops} hops · ${r.hopSpreadMhz.roundToInt()} MHz spread · " +
                        "interm ${r.intermittencyDb.roundToInt()} dB · peak $peak dBm$amb",
                    color = TextDim,
                    fontSize = 11.sp,
                )
            }
        }
        Spacer(Modifier.height(4.dp))
        Text(b.result.note, color = TextDim, fontSize = 11.sp)
        // The warning appears whenever no ambient baseline is stored, since the verdict then
        // cannot tell ambient WiFi hopping apart.
        if (!b.hasAmbient) {
            Text(
                "no ambient baseline — record one below for WiFi rejection",
                color = WarnAmber,
                fontSize = 11.sp,
            )
        }
    }
}
