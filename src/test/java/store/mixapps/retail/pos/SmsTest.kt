/*
 * Tests the SMS screen: single order texts sent from the SIM, the permission and role limits, the
 * hand-off to the Messages app and back, and a bulk campaign. Sent messages are read from
 * ShadowSmsService.sent. Every attempt, sent or not, is checked in env.backend.smsLog, which
 * stores phone numbers as digits only. Staff sign in with 2222 and the manager with 1111; only the
 * manager reaches campaign mode.
 */
package store.mixapps.retail.pos

import android.Manifest
import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import store.mixapps.retail.pos.stubs.ShadowSmsService
import store.mixapps.retail.pos.stubs.str

@RunWith(RobolectricTestRunner::class)
class SmsTest {
    private val env = PosTestEnv()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(env).around(compose)

    /**
     * This is the row label of the seeded order used by most tests. pickJanesOrder waits for the
     * row and then for the default ready-for-pickup text.
     */
    private val janeOrder = "#1001 · Jane Citizen · 0412 345 678"

    private fun openSms(pin: String) {
        compose.signIn(pin)
        compose.waitForText("SMS")
        compose.click("SMS")
    }

    private fun pickJanesOrder() {
        compose.waitForText(janeOrder)
        compose.click(janeOrder)
        compose.waitForText("Hi Jane Citizen, your order from Sample Produce Co is ready for pickup.")
    }

    @Test
    fun singleOrderTextIsSentFromTheSimAndLogged() {
        shadowOf(env.context as Application).grantPermissions(Manifest.permission.SEND_SMS)
        openSms("2222")
        pickJanesOrder()
        assertTrue(compose.onAllNodesWithText("#1003", substring = true).fetchSemanticsNodes().isEmpty())
        // Picking a template replaces the body with that template's text for the chosen order.
        compose.click("Order received")
        val body = "Hi Jane Citizen, Sample Produce Co has received your order."
        compose.waitForText(body)
        compose.click("Send via SIM")
        compose.waitForText("SMS sent to 0412 345 678")
        assertEquals("0412 345 678" to body, ShadowSmsService.sent.last())
        val log = env.backend.smsLog.single()
        // order_id holds the backend id ord_1001, not the #1001 shown on screen. str() turns the
        // boolean ok into the string "true".
        assertEquals(listOf("0412345678", "order_received", "ord_1001", "true"), listOf("to", "template", "order_id", "ok").map { log.str(it) })
    }

    @Test
    fun withoutPermissionTheViewAsksAndStaffCantOpenCampaignMode() {
        openSms("2222")
        // For staff the campaign toggle is disabled in the UI.
        compose.onNodeWithText("Bulk campaign").assertIsNotEnabled()
        // Calling setSmsMode directly is refused as well, and order mode stays on.
        compose.model.setSmsMode("campaign")
        assertEquals("order", compose.model.state.value.smsMode)
        pickJanesOrder()
        compose.click("Send via SIM")
        compose.waitForText("SMS failed: SMS permission not granted", substring = true)
        // A failed SIM send is still logged, with ok false.
        assertFalse(env.backend.smsLog.single().get("ok").asBoolean)
        compose.click("Allow Send SMS permission")
        compose.waitForIdle()
        // The button starts a runtime request for SEND_SMS, which Robolectric records on the
        // activity.
        assertTrue(Manifest.permission.SEND_SMS in shadowOf(compose.activity).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun messagesFallbackAndTheReturnFromIt() {
        openSms("2222")
        pickJanesOrder()
        compose.click("Open in Messages (fallback)")
        // The fallback hands the text to another app through an Intent instead of sending it.
        val intent = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, intent.action)
        // The number goes into an smsto: URI, with each space encoded as %20.
        assertEquals("smsto:0412%20345%20678", intent.dataString)
        assertTrue(intent.getStringExtra("sms_body")!!.startsWith("Hi Jane Citizen"))
        // Moving the scenario to STARTED and then RESUMED makes the activity resume as it would on
        // coming back from Messages.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        compose.waitForText("Back from Messages — tap Done if the SMS went out.")
        compose.waitUntil(10_000) { env.backend.smsLog.isNotEmpty() }
        // The hand-off is logged with error opened_messages_app rather than as a sent SMS.
        assertEquals("opened_messages_app", env.backend.smsLog.single().str("error"))
        compose.click("Done")
        // Done clears the returned-from-Messages flag.
        compose.waitUntil(10_000) { !compose.model.state.value.smsReturnedFromMessages }
    }

    @Test
    fun managerSendsAPersonalisedCampaignToTheCustomersWithAPhone() {
        shadowOf(env.context as Application).grantPermissions(Manifest.permission.SEND_SMS)
        openSms("1111")
        compose.waitForText("Bulk campaign")
        compose.click("Bulk campaign")
        // Three customers are listed and none is selected; one has no phone.
        compose.waitForText("Selected: 0 · Listed: 3")
        compose.waitForText("No phone — cannot SMS")
        compose.click("Select all with phone")
        // Select all with phone picks only the two customers that have a number.
        compose.waitForText("Selected: 2 · Listed: 3")
        compose.click("Insert sale thank-you template")
        compose.click("Send to 2 selected")
        compose.waitForText("Campaign: 2 sent, 0 failed")
        // Each text is personalised with the customer name and shop name, and the texts are sent
        // in list order.
        assertEquals(
            listOf(
                "0412 345 678" to "Hi Jane Citizen, thank you for shopping with Sample Produce Co. We hope to see you again soon!",
                "0498 765 432" to "Hi Bob Builder, thank you for shopping with Sample Produce Co. We hope to see you again soon!",
            ),
            ShadowSmsService.sent.takeLast(2),
        )
        // Both log entries use the campaign template and digits-only numbers.
        assertEquals(listOf("campaign", "campaign"), env.backend.smsLog.map { it.str("template") })
        assertEquals(listOf("0412345678", "0498765432"), env.backend.smsLog.map { it.str("to") })
    }
}
