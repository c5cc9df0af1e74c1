// Host runner (not a test: surefire's default includes skip *Host): does Android's part that
// Robolectric doesn't, and runs the README's steps on the app.
//   mvn -B -q test -Dtest=AppHost -Dscene=stubs/scenes/field.txt -Dsteps="tap:Grant USB;tap:Start;wait:20"
package com.milatia.hackrfmonitor.stubs

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.milatia.hackrfmonitor.engine.MonitorRepository
import com.milatia.hackrfmonitor.service.MonitorService
import com.milatia.hackrfmonitor.ui.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost {
    private val compose = createAndroidComposeRule<MainActivity>()
    private val host = Host(compose)

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(host).around(compose)

    @Test
    fun run() {
        println(host.report("launch"))
        for (step in System.getProperty("steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            host.step(step)
            println(host.report(step))
        }
    }
}

/**
 * Android's part around the app: a fresh process with the HackRF plugged in (no permission yet)
 * or not before MainActivity starts; the service intents the app sends delivered to MonitorService
 * (created on the first, destroyed when it stops itself); USB broadcasts; and a user's taps.
 */
class Host(
    private val compose: AndroidComposeTestRule<*, MainActivity>,
    private val plugged: Boolean = true,
) : ExternalResource() {
    private val app get() = RuntimeEnvironment.getApplication()
    private var controller: ServiceController<MonitorService>? = null
    private var startId = 0

    /** The running MonitorService, if Android has one. */
    val service: MonitorService? get() = controller?.get()

    override fun before() {
        MonitorRepository.reset()
        MonitorRepository.setDeviceInfo(null)
        MonitorRepository.vtxOnly.value = false
        if (plugged) HackRfStandIn.attach() else HackRfStandIn.detach()
    }

    override fun after() {
        controller?.destroy()
        controller = null
        HackRfStandIn.detach()
    }

    /** Runs one step of the README's start command. */
    fun step(step: String) {
        val arg = step.substringAfter(':', "")
        when (step.substringBefore(':')) {
            "tap" -> tap(arg.substringBefore('#'), arg.substringAfter('#', "1").toInt())
            "toggle" -> toggle(arg)
            "wait" -> waitSeconds(arg.toDouble())
            "scene" -> HackRfStandIn.scene = Scene.load(arg)
            "back" -> { compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }; pump() }
            "plug" -> broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, HackRfStandIn.attach())
            "unplug" -> broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, HackRfStandIn.detach())
            "shot" -> shot(File(arg))
            else -> throw AssertionError("unknown step: $step")
        }
    }

    fun tap(text: String, nth: Int = 1) {
        pump()
        val nodes = compose.onAllNodesWithText(text)
        val count = nodes.fetchSemanticsNodes().size
        if (count < nth) throw AssertionError("tap: no text '$text'${if (nth > 1) " #$nth" else ""} on screen")
        runCatching { nodes[nth - 1].performScrollTo() }
        nodes[nth - 1].performClick()
        pump()
    }

    /** Clicks the switch on the same row as [text]. */
    fun toggle(text: String) {
        pump()
        val label = compose.onAllNodesWithText(text).fetchSemanticsNodes().firstOrNull()
            ?: throw AssertionError("toggle: no text '$text' on screen")
        val switches = compose.onAllNodes(isToggleable())
        val i = switches.fetchSemanticsNodes().withIndex()
            .minByOrNull { abs(it.value.centerY() - label.centerY()) }?.index
            ?: throw AssertionError("toggle: no switch beside '$text'")
        runCatching { switches[i].performScrollTo() }
        switches[i].performClick()
        pump()
    }

    private fun SemanticsNode.centerY() = positionInRoot.y + size.height / 2f

    /** Lets the app run [seconds] of real time, keeping the main looper and Compose pumped. */
    fun waitSeconds(seconds: Double) {
        val end = System.nanoTime() + (seconds * 1e9).toLong()
        while (System.nanoTime() < end) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            pump()
        }
    }

    /** Runs what is due on the main thread and delivers the service intents the app sent. */
    fun pump() {
        val shadowApp = shadowOf(app)
        while (true) {
            compose.waitForIdle()
            // A service that stopped itself is destroyed, as Android does.
            controller?.takeIf { shadowOf(it.get()).isStoppedBySelf }?.let { it.destroy(); controller = null }
            val intent = shadowApp.nextStartedService ?: return
            val c = controller
            if (c == null) controller = Robolectric.buildService(MonitorService::class.java, intent).create().startCommand(0, ++startId)
            else c.withIntent(intent).startCommand(0, ++startId)
        }
    }

    /** Android's USB_DEVICE_ATTACHED / DETACHED broadcast. */
    private fun broadcast(action: String, device: UsbDevice?) {
        app.sendBroadcast(Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device))
        pump()
    }

    fun shot(file: File) {
        pump()
        val root = compose.activity.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        compose.runOnUiThread { root.draw(Canvas(bmp)) }
        file.absoluteFile.parentFile.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Every text on screen, top to bottom. */
    fun screen(): List<String> {
        pump()
        val found = ArrayList<Pair<SemanticsNode, String>>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { found.add(n to it.text) }
            n.children.forEach { walk(it) }
        }
        walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        return found.sortedWith(compareBy({ it.first.positionInRoot.y.toInt() }, { it.first.positionInRoot.x })).map { it.second }
    }

    /** Posted notifications as "title | text". */
    fun notifications(): List<String> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.map {
            "${it.extras.getCharSequence(Notification.EXTRA_TITLE)} | ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}"
        }

    fun report(step: String): String = buildString {
        val screen = screen()
        appendLine("== $step")
        appendLine("engine: ${MonitorRepository.engineState.value}")
        screen.forEach { appendLine("screen: $it") }
        notifications().forEach { appendLine("notification: $it") }
    }
}
