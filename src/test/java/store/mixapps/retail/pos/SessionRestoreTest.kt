/*
 * Launches MainActivity over a session saved ahead of time. It waits until the model shows the
 * restored user, the shop brand and the murgon store.
 */
package store.mixapps.retail.pos

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import store.mixapps.retail.pos.data.BackendMode
import store.mixapps.retail.pos.data.RetailUser
import store.mixapps.retail.pos.data.SessionStore

/** A till with a saved session opens signed in and loads the shop brand. */
@RunWith(RobolectricTestRunner::class)
class SessionRestoreTest {
    /**
     * Because env is the outer rule, this block runs before the activity rule, so the session is
     * already stored when MainActivity starts.
     */
    private val env = PosTestEnv { context ->
        val user = RetailUser(id = "u3", name = "Sam Staff", role = "staff", permissions = listOf("pos.sell"))
        SessionStore(context).saveSession("2222", "murgon", "R1", user, BackendMode.BMS, "sampletenant")
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(env).around(compose)

    @Test
    fun savedSessionOpensSignedIn() {
        compose.waitForText("Sam Staff · Staff")
        // The brand and the store arrive after the first screen, so the test polls the model state
        // instead of asserting once.
        compose.waitUntil(10_000) { compose.model.state.value.shopBrand.name == "Sample Produce Co" }
        compose.waitUntil(10_000) { compose.model.state.value.session.store == "murgon" }
    }
}
