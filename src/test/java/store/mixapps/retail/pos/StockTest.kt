/*
 * Tests the stock screen: the out and low counts, the Low only filter, and +/− adjustments that
 * env.backend keeps. The list is in title order, so adjust picks a product by its position in that
 * order. For example, index 3 is Honey 500g and index 4 is Sourdough loaf.
 */
package store.mixapps.retail.pos

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StockTest {
    private val env = PosTestEnv()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(env).around(compose)

    private fun openStock() {
        compose.signIn("2222")
        compose.waitForText("Stock")
        compose.click("Stock")
        // At the start Honey is out at 0 and Sourdough is low at 3, giving one out and one low.
        compose.waitForText("Stock · 1 out · 1 low")
    }

    /** The [i]-th "+" or "−" button of the stock list, in title order. */
    private fun adjust(sign: String, i: Int) =
        compose.onAllNodes(hasText(sign) and hasClickAction())[i].performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun countsAndTheLowOnlyFilter() {
        openStock()
        compose.waitForText("1 out of stock · 1 low — reorder soon")
        compose.waitForText("Honey 500g · 0 on hand · OUT")
        assertEquals(listOf("Apples 1kg", "Bananas 1kg", "Eggs dozen", "Honey 500g", "Sourdough loaf"),
            compose.model.state.value.stockProducts.map { it.title })
        compose.click("Low only")
        compose.waitForText("Sourdough loaf · 3 on hand · LOW")
        // Low only hides in-stock rows such as Apples.
        assertTrue(compose.onAllNodesWithText("Apples 1kg · 26 on hand").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun adjustmentIsKeptByTheBackendAndAFailedOneLeavesTheQuantity() {
        openStock()
        // Index 4 is Sourdough loaf. "+" takes it from 3 to 4, both on screen and in qty_gympie,
        // and 4 is still low.
        adjust("+", 4)
        compose.waitForText("Sourdough loaf · 4 on hand · LOW")
        assertEquals(4, env.backend.product("p2").get("qty_gympie").asInt)
        // Index 3 is Honey at 0, and going to −1 is refused. The quantity stays 0 both on screen
        // and in the backend.
        adjust("−", 3)
        compose.waitForText("Stock can't go below zero")
        compose.waitForText("Honey 500g · 0 on hand · OUT")
        assertEquals(0, env.backend.product("p3").get("qty_gympie").asInt)
    }
}
