/*
 * Exercises the sign-in form against both backends: BMS PINs and the admin API (admin = true). It
 * also covers failures that must keep the form up, and sign-out and switch-user. Checks read the
 * top-bar text, the session and shop brand in the model, and whether the role gets a Settings
 * button.
 */
package store.mixapps.retail.pos

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import store.mixapps.retail.pos.data.BackendMode

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val env = PosTestEnv()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(env).around(compose)

    @Test
    fun bmsSignInShowsTopBarAndLoadsTheShopBrand() {
        compose.signIn("2222")
        compose.waitForText("Sam Staff · Staff")
        compose.waitUntil(10_000) { compose.model.state.value.shopBrand.name == "Sample Produce Co" }
        // A gstRate of 0.1 means 10 %, compared within 1e-9 because it is a Double.
        assertEquals(0.1, compose.model.state.value.shopBrand.gstRate, 1e-9)
        // Staff can't manage hardware, so no Settings button.
        assertTrue(compose.onAllNodesWithText("Settings").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun adminApiSignIn() {
        compose.signIn("0001", admin = true)
        compose.waitForText("Max Manager · Manager")
        assertEquals(BackendMode.CARNEY, compose.model.state.value.session.backend)
        // single() fails on zero matches or on several, so exactly one Settings button must show
        // for this manager.
        compose.onAllNodesWithText("Settings").fetchSemanticsNodes().single()
    }

    @Test
    fun wrongPinBlankPinAndUserWithoutPosRightsStayOnTheForm() {
        compose.click("Sign in")
        compose.waitForText("Enter your PIN")
        compose.signIn("9999")
        compose.waitForText("Invalid PIN")
        compose.model.edit { it.copy(setupPin = "") }
        compose.signIn("3333")
        // PIN 3333 belongs to a user without POS rights, so the form stays up and no session user
        // is set.
        compose.waitForText("can't run the POS", substring = true)
        assertNull(compose.model.state.value.session.user)
    }

    @Test
    fun signOutAndSwitchUserGoBackToTheForm() {
        compose.signIn("1111")
        compose.waitForText("Sign out")
        compose.click("Sign out")
        compose.waitForText("PIN")
        // Sign-out must clear the session user, not only show the form again.
        compose.waitUntil(10_000) { compose.model.state.value.session.user == null }
        compose.signIn("0000")
        compose.waitForText("Switch user")
        compose.click("Switch user")
        compose.waitForText("Switch user: enter PIN")
        // Switch user keeps the tenant of the signed-in session.
        assertEquals("sampletenant", compose.model.state.value.setupTenant)
    }
}
