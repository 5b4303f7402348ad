/*
 * Covers the sale flow from the product list to the backend: adding items by tap and by barcode,
 * attaching a customer, cash payment, discounts, the admin-API path, the offline queue and
 * customer editing. Each test drives the UI and then checks the sales, customers and per-store
 * stock fields that env.backend recorded. Product rows show one on-hand count, but a sale takes
 * stock off a single store field: qty_gympie, or qty_murgon when the session store is murgon.
 * Every test expects its first sale to be S1001, so each needs a fresh backend.
 */
package store.mixapps.retail.pos

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import store.mixapps.retail.pos.stubs.str

@RunWith(RobolectricTestRunner::class)
class SellTest {
    private val env = PosTestEnv()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(env).around(compose)

    /**
     * The keyboard action after the typed code is what submits the scan.
     */
    private fun scan(code: String) {
        compose.onNodeWithText("Scan / barcode").performTextInput(code)
        compose.onNodeWithText("Scan / barcode").performImeAction()
    }

    @Test
    fun sellByTapAndBarcodeWithCustomerForCashThenFindItUnderSales() {
        compose.signIn("2222")
        compose.waitForText("Apples 1kg · $4.50 · 26 on hand")
        compose.click("Apples 1kg · $4.50 · 26 on hand")
        // 9300000000028 is the barcode of the sourdough loaf.
        scan("9300000000028")
        compose.waitForText("1 x Sourdough loaf")
        scan("1234")
        compose.waitForText("Unknown barcode 1234")
        // The unknown code only shows a message; the cart keeps its two lines.
        assertEquals(2, compose.model.state.value.cart.size)
        compose.onNodeWithText("Find customer").performTextInput("jane")
        compose.click("Search")
        compose.waitForText("Jane Citizen · 0412 345 678")
        compose.click("Jane Citizen · 0412 345 678")
        // One apple bag at 4.50 plus one loaf at 7.00 gives 11.50.
        compose.waitForText("Total $11.50")
        compose.click("Cash")
        compose.waitForText("Sale complete")
        compose.waitForText("Sale S1001 · $11.50")
        val sale = env.backend.sales.single()
        assertEquals("11.50", sale.str("total"))
        // cu1 is the seeded customer picked above.
        assertEquals("cu1", sale.str("customer_id"))
        // Apples showed 26 on hand. Selling one in Gympie leaves qty_gympie at 19, and the Murgon
        // test takes two from 6, leaving 4, so 26 is 20 + 6. The loaf goes from 3 to 2.
        assertEquals(19, env.backend.product("p1").get("qty_gympie").asInt)
        assertEquals(2, env.backend.product("p2").get("qty_gympie").asInt)
        // Payment empties the cart, but the last receipt keeps the customer name.
        assertTrue(compose.model.state.value.cart.isEmpty())
        assertEquals("Jane Citizen", compose.model.state.value.lastReceipt?.customerName)
        compose.click("New sale")
        compose.click("Sales")
        compose.waitForText("S1001", substring = true)
        compose.waitForText("1x Apples 1kg, 1x Sourdough loaf")
    }

    @Test
    fun adminApiSaleByBarcodeTakesStockFromTheSessionStore() {
        // The store is chosen on the sign-in form before signing in, so the session store is
        // murgon.
        compose.click("Store: murgon")
        // admin = true signs in through the admin API, which SignInTest shows as the CARNEY
        // backend.
        compose.signIn("0002", admin = true)
        compose.waitForText("Sam Staff · Staff")
        scan("9300000000011")
        compose.waitForText("1 x Apples 1kg")
        // The first "+" raises the only cart line to 2, so the total is 2 × 4.50 = 9.00, taken
        // from qty_murgon.
        compose.onAllNodesWithText("+")[0].performClick()
        compose.click("Cash")
        compose.waitForText("Sale S1001 · $9.00")
        assertEquals(4, env.backend.product("p1").get("qty_murgon").asInt)
        assertEquals("murgon", env.backend.sales.single().str("store"))
    }

    @Test
    fun emptyCartIsRefusedAndDiscountLowersTheTotal() {
        compose.signIn("2222")
        compose.waitForText("Cash")
        // Cash on an empty cart only shows a message.
        compose.click("Cash")
        compose.waitForText("Cart is empty")
        compose.waitForText("Eggs dozen · $8.20 · 42 on hand")
        compose.click("Eggs dozen · $8.20 · 42 on hand")
        // 8.20 − 1.20 = 7.00, and the backend stores the discounted total.
        compose.onNodeWithText("Discount $").performTextInput("1.20")
        compose.waitForText("Total $7.00")
        compose.click("Cash")
        compose.waitForText("Sale S1001 · $7.00")
        assertEquals("7.00", env.backend.sales.single().str("total"))
    }

    @Test
    fun saleIsQueuedWhileTheBackendIsDownThenSynced() {
        compose.signIn("2222")
        compose.waitForText("Bananas 1kg · $3.90 · 35 on hand")
        compose.click("Bananas 1kg · $3.90 · 35 on hand")
        // The working URL is kept so it can be restored before syncing.
        val up = System.getProperty("pos.backend.url")
        // Port 1 on loopback has nothing listening, so the Cash request fails and the sale is
        // queued locally.
        System.setProperty("pos.backend.url", "http://127.0.0.1:1")
        compose.click("Cash")
        compose.waitForText("Queued offline · $3.90")
        // The Sync button shows the number of queued sales.
        compose.waitForText("Sync (1)")
        assertTrue(env.backend.sales.isEmpty())
        System.setProperty("pos.backend.url", up)
        compose.click("New sale")
        compose.click("Sync (1)")
        compose.waitForText("Synced 1 sale(s)")
        assertEquals(0, compose.model.state.value.pendingQueue)
        val sale = env.backend.sales.single()
        // A synced sale carries offline = true, which tells it apart from one paid online.
        assertTrue(sale.get("offline").asBoolean)
        assertEquals("3.90", sale.str("total"))
    }

    @Test
    fun newCustomerIsSavedAttachedAndEdited() {
        compose.signIn("2222")
        compose.waitForText("New customer")
        compose.click("New customer")
        compose.onNodeWithText("Name").performTextInput("Zed New")
        compose.onNodeWithText("Mobile").performTextInput("0400 111 222")
        compose.click("Save customer")
        compose.waitForText("Zed New · 0400 111 222")
        // saleCustomerId holds the backend id of the new customer, so the backend record can be
        // looked up by it.
        val id = compose.model.state.value.saleCustomerId
        assertEquals("Zed New", env.backend.customers.single { it.str("id") == id }.str("name"))
        compose.click("Edit customer")
        compose.onNodeWithText("Email").performTextReplacement("zed@example.test")
        compose.click("Save customer")
        // The edit is checked on the backend record itself, polling until the new email arrives.
        compose.waitUntil(10_000) { env.backend.customers.single { it.str("id") == id }.str("email") == "zed@example.test" }
        // The edit must update the record created above rather than add another; the total count
        // checks that.
        assertEquals(4, env.backend.customers.size)
    }
}
