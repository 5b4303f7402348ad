package store.mixapps.retail.pos

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import store.mixapps.retail.pos.payments.PaymentProviderKind
import store.mixapps.retail.pos.stubs.str

@RunWith(RobolectricTestRunner::class)
class PaymentTest {
    private val env = PosTestEnv()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(env).around(compose)

    private fun chooseProvider(title: String) {
        compose.waitForText("Settings")
        compose.click("Settings")
        compose.click(title)
        compose.click("Save payment terminal")
        compose.waitForText("Active: $title", substring = true)
        compose.click("Sell")
    }

    private fun addApples() {
        compose.waitForText("Apples 1kg · $4.50 · 26 on hand")
        compose.click("Apples 1kg · $4.50 · 26 on hand")
    }

    @Test
    fun simulatedProviderIsKeptAcrossAViewModelRestartAndSellsByCard() {
        compose.signIn("1111")
        chooseProvider("Demo simulate")
        compose.activity.viewModelStore.clear()
        compose.activityRule.scenario.recreate()
        compose.waitUntil(10_000) { compose.model.state.value.paymentConfig.provider == PaymentProviderKind.SIMULATE }
        assertEquals(PaymentProviderKind.SIMULATE, compose.model.state.value.paymentDraftProvider)
        addApples()
        compose.click("Card")
        compose.waitForText("Sale complete")
        val sale = env.backend.sales.single()
        assertEquals("card", sale.str("tender"))
        assertEquals("simulate", sale.str("payment_provider"))
        assertEquals("approved", sale.str("payment_status"))
        assertEquals("450", sale.str("payment_amount_cents"))
        assertTrue(sale.str("payment_transaction_ref").startsWith("SIM-"))
        assertTrue(compose.model.state.value.lastReceipt!!.paymentNote.startsWith("Card · DEMO · 0000"))
    }

    @Test
    fun manualCardIsPostedOnlyWhenStaffConfirmApproved() {
        compose.signIn("2222")
        addApples()
        compose.click("Card")
        compose.waitForText("Card $4.50")
        compose.click("Declined")
        compose.waitForText("Card declined — cart kept")
        assertTrue(env.backend.sales.isEmpty())
        assertEquals(1, compose.model.state.value.cart.size)
        compose.click("Card")
        compose.click("Approved")
        compose.waitForText("Sale complete")
        assertEquals("manual", env.backend.sales.single().str("payment_provider"))
    }

    @Test
    fun integratedProviderNeedsSetupAndPostsNoSale() {
        compose.signIn("0000")
        chooseProvider("Tyro (integrated)")
        addApples()
        compose.click("Card")
        compose.waitForText("integration is reserved", substring = true)
        compose.click("Close")
        assertTrue(env.backend.sales.isEmpty())
        assertEquals(1, compose.model.state.value.cart.size)
    }
}
