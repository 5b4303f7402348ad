package store.mixapps.retail.pos.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import store.mixapps.retail.pos.data.PosSession
import store.mixapps.retail.pos.data.RetailApi
import store.mixapps.retail.pos.data.SessionStore
import store.mixapps.retail.pos.db.AppDatabase
import store.mixapps.retail.pos.payments.PaymentStore
import store.mixapps.retail.pos.print.PrinterStore
import store.mixapps.retail.pos.sync.SaleSync

/** Holds the POS state and runs every job of the screens through the ui/ pieces. */
class PosViewModel(app: Application) : AndroidViewModel(app) {
    val api = RetailApi()
    val sessionStore = SessionStore(app)
    val saleSync = SaleSync(AppDatabase.get(app), api)
    val printerStore = PrinterStore(app)
    val paymentStore = PaymentStore(app)

    @Suppress("PropertyName")
    val _state = MutableStateFlow(PosUiState())
    val state: StateFlow<PosUiState> = _state

    /** PDFs waiting for Android's print screen, which MainActivity opens. */
    private val printJobs = Channel<Pair<ByteArray, String>>(Channel.UNLIMITED)
    val printRequests = printJobs.receiveAsFlow()

    init {
        viewModelScope.launch {
            sessionStore.sessionFlow.collect { s ->
                val wasSignedIn = _state.value.session.user != null
                _state.update { it.copy(session = s) }
                if (s.user != null && !wasSignedIn) onSignedIn(s)
            }
        }
        viewModelScope.launch {
            printerStore.configFlow.collect { p ->
                _state.update {
                    it.copy(
                        printer = p, printerDraftHost = p.host, printerDraftPort = p.port.toString(),
                        printerDraftLabel = p.label, printerDraftLanguage = p.language,
                    )
                }
            }
        }
        viewModelScope.launch {
            paymentStore.configFlow.collect { c ->
                _state.update {
                    it.copy(
                        paymentConfig = c, paymentDraftProvider = c.provider, paymentDraftMerchantId = c.merchantId,
                        paymentDraftTerminalId = c.terminalId, paymentDraftNotes = c.notes,
                    )
                }
            }
        }
    }

    /** Drafts and view switches that need no call. */
    fun edit(change: (PosUiState) -> PosUiState) = _state.update(change)

    suspend fun openSystemPrint(pdf: ByteArray, jobName: String) {
        printJobs.send(pdf to jobName)
        _state.update { it.copy(printDialogOpened = true) }
    }

    /** Runs [block] off the main thread; a thrown error lands in `state.message`. */
    private fun work(block: suspend () -> Unit) = viewModelScope.launch {
        try {
            withContext(Dispatchers.IO) { block() }
        } catch (e: Exception) {
            _state.update { it.copy(message = e.message ?: e.javaClass.simpleName) }
        }
    }

    // ── Sign in / out ───────────────────────────────────────────────────────

    fun signIn() {
        val s = _state.value
        if (s.setupPin.isBlank()) {
            _state.update { it.copy(message = "Enter your PIN") }
            return
        }
        _state.update { it.copy(busy = true, message = "") }
        work {
            try {
                val user = signInAuthResult(this, s.setupBackend, s.setupPin.trim(), s.setupStore, s.setupTenant)
                    .getOrThrow()
                if (!user.canRunPos(s.setupBackend)) {
                    error("${user.name.ifBlank { "This user" }} (${user.roleLabel()}) can't run the POS")
                }
                signInSaveSession(this, s.setupPin.trim(), s.setupStore, s.setupRegister, user, s.setupBackend, s.setupTenant)
                _state.update { it.copy(setupPin = "", message = "Signed in as ${user.name}") }
            } finally {
                _state.update { it.copy(busy = false) }
            }
        }
    }

    /** After sign-in or a restored session: flush the offline queue and load the shop brand. */
    private fun onSignedIn(session: PosSession) = work {
        loadShopBrandResult(session.tenant).onSuccess { b -> _state.update { it.copy(shopBrand = b) } }
        val r = signInSyncAll(this)
        _state.update { it.copy(pendingQueue = r.remaining, pendingQueueError = r.lastError) }
    }

    fun signOut() = work {
        signOutClear(this)
        _state.update { signedOut(it).copy(message = "Signed out") }
    }

    fun switchUser() = work {
        switchUserClear(this)
        _state.update {
            signedOut(it).copy(
                setupBackend = it.session.backend, setupStore = it.session.store, setupTenant = it.session.tenant,
                setupRegister = it.session.registerId, message = "Switch user: enter PIN",
            )
        }
    }

    /** Back to the sign-in form: the till's sale and views are dropped, device settings stay. */
    private fun signedOut(s: PosUiState) = PosUiState(
        printer = s.printer, printerDraftHost = s.printerDraftHost, printerDraftPort = s.printerDraftPort,
        printerDraftLabel = s.printerDraftLabel, printerDraftLanguage = s.printerDraftLanguage,
        paymentConfig = s.paymentConfig, paymentDraftProvider = s.paymentDraftProvider,
        paymentDraftMerchantId = s.paymentDraftMerchantId, paymentDraftTerminalId = s.paymentDraftTerminalId,
        paymentDraftNotes = s.paymentDraftNotes, pendingQueue = s.pendingQueue, pendingQueueError = s.pendingQueueError,
    )
}
