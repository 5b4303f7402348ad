package store.mixapps.retail.pos

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import store.mixapps.retail.pos.data.ReceiptLine
import store.mixapps.retail.pos.data.SaleReceipt
import store.mixapps.retail.pos.print.NetworkPrinter
import store.mixapps.retail.pos.print.PackingLabelPdf
import store.mixapps.retail.pos.print.PrinterConfig
import store.mixapps.retail.pos.print.PrinterStore
import store.mixapps.retail.pos.stubs.ShadowSmsService
import store.mixapps.retail.pos.stubs.str

@RunWith(RobolectricTestRunner::class)
class OrdersTest {
    private val env = PosTestEnv()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(env).around(compose)

    private fun openBoard() {
        compose.signIn("2222")
        compose.waitForText("Orders")
        compose.click("Orders")
        compose.waitForText("All (3)")
    }

    /** Clicks the [i]-th node with [text] (rows repeat their buttons). */
    private fun clickNth(text: String, i: Int) =
        compose.onAllNodesWithText(text)[i].performSemanticsAction(SemanticsActions.OnClick)

    private fun order(id: String) = env.backend.orders.single { it.str("id") == id }

    @Test
    fun boardIsSortedReadyFirstAndFiltered() {
        openBoard()
        assertEquals(listOf("ord_1003", "ord_1002", "ord_1001"), compose.model.state.value.openOrders.map { it.id })
        compose.waitForText("Orders (3)")
        compose.waitForText("Ready (1)")
        compose.click("Ready (1)")
        compose.waitForText("#1003 · Ready · Pickup")
        assertTrue(compose.onAllNodesWithText("#1001 · New · Delivery").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun advanceAndPaymentStatusAreKeptByTheBackend() {
        openBoard()
        compose.click("Confirm order")
        compose.waitForText("#1001 · Confirmed · Delivery")
        assertEquals("confirmed", order("ord_1001").str("status"))
        clickNth("Payment: paid", 1)
        compose.waitUntil(10_000) { order("ord_1002").str("payment_status") == "paid" }
        compose.waitForText("$7.00 · Pay on pickup · Paid ✓")
        clickNth("Status: completed", 0)
        compose.waitForText("All (2)")
        assertEquals("completed", order("ord_1003").str("status"))
    }

    @Test
    fun readyAndTextOpensTheSmsViewWithTheOrder() {
        openBoard()
        clickNth("Ready & text", 2)
        compose.waitUntil(10_000) { compose.model.state.value.smsBody.isNotBlank() }
        assertEquals("ready", order("ord_1001").str("status"))
        val s = compose.model.state.value
        assertTrue(s.showSms)
        assertEquals("ord_1001", s.smsOrderId)
        assertEquals("0412 345 678", s.smsPhone)
        assertEquals("Hi Jane Citizen, your order from Sample Produce Co is ready for pickup.", s.smsBody)
    }

    @Test
    fun docketSendsSmsMailAndPackPrint() {
        shadowOf(env.context as Application).grantPermissions(Manifest.permission.SEND_SMS)
        compose.runOnIdle { kotlinx.coroutines.runBlocking { PrinterStore(env.context).save(PrinterConfig("127.0.0.1", 9100, "Till", NetworkPrinter.Language.PCL)) } }
        openBoard()
        clickNth("Docket", 2)
        compose.waitForText("Docket #1001 · Jane Citizen · $17.20")
        compose.click("Send docket")
        compose.waitForText("SMS sent · Emailed (email) · Pack printed on Till (127.0.0.1 · PCL)")
        assertTrue(ShadowSmsService.sent.last().second.contains("/i/inv1"))
        val log = env.backend.smsLog.single()
        assertEquals("order_confirm", log.str("template"))
        assertEquals("ord_1001", log.str("order_id"))
        assertTrue(File(env.backend.mails.single().path.replace(".json", ".pdf")).exists())
        val pack = env.printer.jobText(0)
        assertTrue(pack.contains("PACKING / SHIP LABEL"))
        assertTrue(pack.contains("5 Hill Rd, Gympie, QLD, 4570"))
        assertTrue(pack.contains("${env.backend.url}/d/inv1"))
        assertEquals(1, env.backend.shares.size)
        assertTrue(pack.contains("INVOICE COPY - WITH SHIPMENT"))
    }

    @Test
    fun packPrintWithoutASavedPrinterOpensThePrintScreen() {
        openBoard()
        clickNth("Docket", 0)
        compose.click("Pack print")
        compose.waitForText("Print screen opened")
        assertTrue(compose.model.state.value.orderPrintOk)
    }

    @Test
    fun packPdfOfALongOrderGoesOnOverMorePages() {
        val lines = (1..60).map { ReceiptLine("Item $it", 1, "1.00", "1.00") }
        val pdf = PackingLabelPdf.packThreePages(SaleReceipt("ord_9", "delivery", "60.00", lines), "").toString(Charsets.ISO_8859_1)
        // Labels, then each invoice copy on two pages: its lines don't fit on one.
        assertTrue(pdf.contains("/Type /Pages /Count 5"))
    }
}
