/*
 * Checks the three delivery routes of the receipt sheet after a cash sale: SMS from the device,
 * email with a PDF invoice through the backend, and printing. The routes are checked against
 * env.backend, env.printer and ShadowSmsService. sellAndOpenReceipt brings every test to the same
 * sheet for sale S1001 with a customer attached. Any permission grant or saved printer must
 * therefore be set up before it runs. Assertions read the sent texts, the backend SMS log and
 * outbox files, the printer job files and the per-route flags in the model.
 */
package store.mixapps.retail.pos

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import store.mixapps.retail.pos.print.NetworkPrinter
import store.mixapps.retail.pos.print.PrinterConfig
import store.mixapps.retail.pos.print.PrinterStore
import store.mixapps.retail.pos.stubs.ShadowSmsService
import store.mixapps.retail.pos.stubs.str

@RunWith(RobolectricTestRunner::class)
class ReceiptTest {
    private val env = PosTestEnv()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(env).around(compose)

    /** Signs in, sells apples for cash to Jane Citizen and opens the receipt sheet. */
    private fun sellAndOpenReceipt() {
        compose.signIn("2222")
        compose.waitForText("Apples 1kg · $4.50 · 26 on hand")
        compose.click("Apples 1kg · $4.50 · 26 on hand")
        compose.onNodeWithText("Find customer").performTextInput("jane")
        compose.click("Search")
        compose.waitForText("Jane Citizen · 0412 345 678")
        compose.click("Jane Citizen · 0412 345 678")
        compose.click("Cash")
        compose.waitForText("Receipt")
        compose.click("Receipt")
        compose.waitForText("Receipt S1001 · $4.50")
    }

    @Test
    fun sendAllTextsEmailsTheInvoicePdfAndPrintsToTheSavedPrinter() {
        // Without SEND_SMS the SMS route fails (see the next test), so the grant has to come
        // before Send all.
        shadowOf(env.context as Application).grantPermissions(Manifest.permission.SEND_SMS)
        compose.runOnIdle { kotlinx.coroutines.runBlocking { PrinterStore(env.context).save(PrinterConfig("127.0.0.1", 9100, "Till", NetworkPrinter.Language.TEXT)) } }
        sellAndOpenReceipt()
        compose.click("Send all")
        compose.waitForText("SMS sent · Emailed (email) · Printed on Till (127.0.0.1 · Plain text)")
        // The SMS goes to the number as displayed, with spaces, while the backend log stores
        // digits only.
        val (to, text) = ShadowSmsService.sent.last()
        assertEquals("0412 345 678", to)
        // The link uses inv1, the token of the first invoice share made in this run.
        assertTrue(text.contains("${env.backend.url}/i/inv1"))
        val log = env.backend.smsLog.single()
        assertEquals("0412345678", log.str("to"))
        assertEquals("receipt", log.str("template"))
        assertEquals("S1001", log.str("order_id"))
        assertTrue(log.get("ok").asBoolean)
        // The PDF sits next to the JSON mail under the same name with a .pdf extension, so its
        // path is derived from the mail file.
        val pdf = File(env.backend.mails.single().path.replace(".json", ".pdf")).readText(Charsets.ISO_8859_1)
        assertTrue(pdf.startsWith("%PDF"))
        // A one-line receipt fits on a single PDF page.
        assertTrue(pdf.contains("/Type /Pages /Count 1"))
        assertTrue(env.backend.mails.single().readText().contains("\"id\":\"S1001\""))
        assertTrue(env.printer.jobText(0).contains("Sale S1001"))
        val s = compose.model.state.value
        assertTrue(s.receiptSmsOk && s.receiptEmailOk && s.receiptPrintOk)
    }

    @Test
    fun smsWithoutPermissionSaysSoAndLogsNothing() {
        sellAndOpenReceipt()
        compose.click("Text receipt")
        // Unlike the SMS screen, which logs a failed SIM send with ok false, this route logs
        // nothing when the permission is missing.
        compose.waitForText("SMS failed: SMS permission not granted", substring = true)
        assertFalse(compose.model.state.value.receiptSmsOk)
        assertTrue(env.backend.smsLog.isEmpty())
    }

    @Test
    fun blankEmailIsSkippedAndPrintOpensThePrintScreenWithoutASavedPrinter() {
        sellAndOpenReceipt()
        // An empty Receipt email field turns the email step into a skip, and no mail reaches the
        // outbox.
        compose.onNodeWithText("Receipt email").performTextReplacement("")
        compose.click("Email receipt")
        compose.waitForText("No email — email skipped")
        assertTrue(env.backend.mails.isEmpty())
        compose.click("Print receipt")
        compose.waitForText("Print screen opened")
        // With no saved printer the app falls back to the print screen, and no raw job is sent.
        assertTrue(compose.model.state.value.printDialogOpened)
        assertTrue(env.printer.jobs.isEmpty())
    }
}
