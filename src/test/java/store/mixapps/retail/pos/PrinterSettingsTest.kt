/*
 * Drives the printer part of Settings end to end through Compose, with env.printer taking raw jobs
 * and IPP requests on loopback. Each UI test signs in through openSettings with PIN 1111 (a user
 * who can open Settings), fills the host and port fields and presses a button. It then checks the
 * on-screen message together with what env.printer recorded (job files, IPP operation ids) or what
 * PrinterStore persisted. Because env is the outer rule, the environment is up before MainActivity
 * launches and stays up until it closes. One test calls NetworkPrinter.buildPostScriptJob
 * directly, with no UI.
 */
package store.mixapps.retail.pos

import android.net.wifi.WifiManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo
import store.mixapps.retail.pos.print.NetworkPrinter
import store.mixapps.retail.pos.print.PrinterStore

@RunWith(RobolectricTestRunner::class)
class PrinterSettingsTest {
    private val env = PosTestEnv()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(env).around(compose)

    /**
     * An empty host leaves the Printer IP field as the screen filled it. The port field is always
     * replaced, so every caller starts from a known port (9100 by default).
     */
    private fun openSettings(host: String = "", port: String = "9100") {
        compose.signIn("1111")
        compose.waitForText("Settings")
        compose.click("Settings")
        if (host.isNotEmpty()) compose.onNodeWithText("Printer IP").performTextReplacement(host)
        compose.onNodeWithText("Port").performTextReplacement(port)
    }

    @Test
    fun findAutoTestAndPickTheLanguageThatWorked() {
        // The device's Wi-Fi address, so the subnet scan covers 127.0.0.0/24 only.
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.9"))
        shadowOf(env.context.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
        // No host is typed here; the address comes only from the scan result picked below.
        openSettings()
        compose.click("Find printers on Wi‑Fi")
        compose.waitForText("Printer at 127.0.0.1  ·  127.0.0.1")
        compose.click("Printer at 127.0.0.1  ·  127.0.0.1")
        compose.click("Auto test")
        compose.waitForText("Which test page worked?")
        // The message reports both probes: the raw port 9100 and IPP on 631.
        assertTrue(compose.model.state.value.message.contains("port 9100 OK · IPP 631 OK"))
        assertTrue(env.printer.jobText(0).contains("MiX POS AUTO TEST"))
        // Picking the language is what saves the printer. The check after it reads the stored
        // config back from PrinterStore rather than from the screen state.
        compose.click("PCL worked")
        compose.waitForText("Current: Printer at 127.0.0.1 (127.0.0.1 · PCL)")
        assertEquals("127.0.0.1", runBlocking { PrinterStore(env.context).configFlow.first() }.host)
    }

    @Test
    fun textTestOnAChosenPortThenSaveThatLanguage() {
        // listen(0) lets the OS choose a free port and returns it, so this job can be told apart
        // from anything sent to 9100.
        val port = env.printer.listen(0)
        openSettings("127.0.0.1", port.toString())
        compose.click("Test plain text")
        compose.waitForText("Which test page worked?")
        // Job files are named after the port that received them, so the suffix proves the page
        // went to the chosen port. single() proves exactly one job was sent.
        assertTrue(env.printer.jobs.single().name.endsWith("port$port.bin"))
        assertTrue(env.printer.jobText(0).contains("MiX POS TEST - Plain text\r\n"))
        compose.click("Plain text worked")
        compose.waitForText("Printer ready (Plain text). One-tap print on receipts.")
        // The saved printer keeps the custom port, not the default 9100.
        val saved = compose.model.state.value.printer
        assertEquals(port, saved.port)
        assertEquals(NetworkPrinter.Language.TEXT, saved.language)
    }

    @Test
    fun testWhereNothingListensShowsTheErrorAndKeepsTheSettings() {
        // Binding port 0 and closing the socket at once yields a port that has no listener, so the
        // connection is refused.
        val closed = ServerSocket(0).use { it.localPort }
        openSettings("127.0.0.1", closed.toString())
        compose.click("Test PCL")
        compose.waitForText("Test failed:", substring = true)
        // A failed test page must not leave the screen waiting for a "which worked" choice, and
        // nothing gets saved.
        assertFalse(compose.model.state.value.printerAwaitingPick)
        compose.waitForText("Current: No printer set")
        assertTrue(env.printer.jobs.isEmpty())
    }

    @Test
    fun saveRefusesABadPortThenSavesAndClears() {
        // "abc" fails the port check before anything is stored; the accepted range is 1 to 65535.
        openSettings("127.0.0.1", "abc")
        compose.click("Save printer")
        compose.waitForText("Port must be a number from 1 to 65535")
        compose.onNodeWithText("Port").performTextReplacement("9100")
        compose.onNodeWithText("Label").performTextReplacement("Back office")
        compose.click("Save printer")
        // No language was chosen on this screen, yet the saved printer shows PCL.
        compose.waitForText("Printer saved: Back office (127.0.0.1 · PCL)")
        compose.click("Settings")
        compose.click("Clear printer")
        compose.waitForText("Current: No printer set")
        // Clearing leaves an empty host in the store, which the screen shows as no printer set.
        assertEquals("", runBlocking { PrinterStore(env.context).configFlow.first() }.host)
    }

    @Test
    fun postScriptRowsBelowThePageGoOnANewPage() {
        // 60 numbered rows are decoded as ISO-8859-1, so each byte stays one character.
        val job = NetworkPrinter.buildPostScriptJob((1..60).joinToString("\n") { "Row $it" }).toString(Charsets.ISO_8859_1)
        // The text after the last showpage is not a page, hence dropLast(1).
        val pages = job.split("showpage").dropLast(1)
        // Splitting on ") show" and subtracting 1 counts the rows drawn on a page. The sum must be
        // exactly 60, so no row is lost or doubled across the page break.
        assertEquals(60, pages.sumOf { it.split(") show").size - 1 })
        // From y 750, 13 points a row: rows past the 57th would be below the page.
        assertTrue(pages.all { it.split(") show").size - 1 <= 57 })
    }

    @Test
    fun cancelQueueReachesThePrinterOverIpp() {
        openSettings("127.0.0.1")
        compose.click("Cancel print queue")
        compose.waitForText("Cancel sent to http://127.0.0.1:631", substring = true)
        // 0x0038 is the IPP Cancel-Jobs operation, and it must be the first operation env.printer
        // recorded.
        assertEquals(0x0038, env.printer.ippOperations.first())
        // A printer without Cancel-Jobs answers HTTP 200 with an IPP error status: that is a failure.
        env.printer.ippSupported -= 0x0038
        // Once 0x0038 is no longer supported, the reply carries an IPP error inside a normal HTTP
        // 200, and the app must report a failure.
        compose.click("Cancel print queue")
        compose.waitForText("Cancel failed: Cancel not accepted")
    }
}
