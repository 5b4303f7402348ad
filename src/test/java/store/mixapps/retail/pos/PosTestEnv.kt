package store.mixapps.retail.pos

import android.content.Context
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import store.mixapps.retail.pos.data.SessionStore
import store.mixapps.retail.pos.db.AppDatabase
import store.mixapps.retail.pos.payments.PaymentConfig
import store.mixapps.retail.pos.payments.PaymentStore
import store.mixapps.retail.pos.print.PrinterConfig
import store.mixapps.retail.pos.print.PrinterStore
import store.mixapps.retail.pos.stubs.PrinterStub
import store.mixapps.retail.pos.stubs.RetailBackendStub
import store.mixapps.retail.pos.ui.PosViewModel

/** Starts the stand-in backend, points the app at it and resets what the app keeps between runs. */
class PosTestEnv(private val prepare: suspend (Context) -> Unit = {}) : ExternalResource() {
    lateinit var backend: RetailBackendStub
    lateinit var printer: PrinterStub
    val context: Context get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        // `by viewModels()` builds PosViewModel through a factory that keeps the first Application it was given;
        // each test has its own Application, as each start of the app on a device has.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        backend = RetailBackendStub()
        System.setProperty("pos.backend.url", backend.start())
        printer = PrinterStub().start()
        runBlocking {
            SessionStore(context).clear()
            PrinterStore(context).save(PrinterConfig())
            PaymentStore(context).save(PaymentConfig())
            AppDatabase.get(context).pendingSaleDao().let { dao -> dao.all().forEach { dao.delete(it) } }
            prepare(context)
        }
    }

    override fun after() {
        backend.shutdown()
        printer.shutdown()
    }
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(15_000) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.click(text: String) {
    val node = onNodeWithText(text)
    runCatching { node.performScrollTo() }
    node.performSemanticsAction(SemanticsActions.OnClick)
}

/** Signs in from the sign-in form; [admin] picks the admin API instead of BMS. */
fun ComposeTestRule.signIn(pin: String, admin: Boolean = false) {
    if (admin) click("Admin API")
    onNodeWithText("PIN").performTextInput(pin)
    click("Sign in")
}

val AndroidComposeTestRule<*, MainActivity>.model: PosViewModel
    get() = ViewModelProvider(activity)[PosViewModel::class.java]
