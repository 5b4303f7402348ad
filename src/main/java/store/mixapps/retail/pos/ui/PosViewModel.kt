package store.mixapps.retail.pos.ui

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.google.gson.Gson
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import store.mixapps.retail.pos.data.BackendMode
import store.mixapps.retail.pos.data.CartLine
import store.mixapps.retail.pos.data.CrmCustomer
import store.mixapps.retail.pos.data.PosSession
import store.mixapps.retail.pos.data.ReceiptLine
import store.mixapps.retail.pos.data.RetailProduct
import store.mixapps.retail.pos.data.SaleLineRequest
import store.mixapps.retail.pos.data.SaleReceipt
import store.mixapps.retail.pos.data.SaleRequest
import store.mixapps.retail.pos.data.RetailApi
import store.mixapps.retail.pos.data.SessionStore
import store.mixapps.retail.pos.db.AppDatabase
import store.mixapps.retail.pos.db.PendingSaleEntity
import store.mixapps.retail.pos.payments.PaymentProviderKind
import store.mixapps.retail.pos.payments.PaymentRequest
import store.mixapps.retail.pos.payments.PaymentResult
import store.mixapps.retail.pos.payments.PaymentTerminals
import store.mixapps.retail.pos.payments.SalePaymentMeta
import store.mixapps.retail.pos.print.NetworkPrinter
import store.mixapps.retail.pos.print.PrinterConfig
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
        } catch (e: CancellationException) {
            throw e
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
        loadCatalog(session)
    }

    fun signOut() = work {
        signOutClear(this)
        _state.update { signedOut(it).copy(message = "Signed out") }
    }

    fun switchUser() = work {
        // Read before clearing: the session collector may blank state.session before the update below.
        val was = _state.value.session
        switchUserClear(this)
        _state.update {
            signedOut(it).copy(
                setupBackend = was.backend, setupStore = was.store, setupTenant = was.tenant,
                setupRegister = was.registerId, message = "Switch user: enter PIN",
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

    // ── Sell: catalogue, cart, customer ─────────────────────────────────────

    private fun loadCatalog(session: PosSession) = work {
        val products = ListProductsCall(this, session)().getOrThrow()
        _state.update { it.copy(catalogProducts = products.sortedWith(CatalogTitleComparator(CatalogInStockFirstComparator()))) }
    }

    fun addToCart(p: RetailProduct) = _state.update { s ->
        val i = s.cart.indexOfFirst { it.product.scanKey() == p.scanKey() }
        val cart = if (i < 0) s.cart + CartLine(p, 1) else s.cart.mapIndexed { j, l -> if (j == i) l.copy(qty = l.qty + 1) else l }
        s.copy(cart = cart, message = "")
    }

    /** Changes a line's quantity; at zero the line goes. */
    fun changeQty(line: CartLine, delta: Int) = _state.update { s ->
        s.copy(cart = s.cart.mapNotNull { if (it === line) it.copy(qty = it.qty + delta).takeIf { l -> l.qty > 0 } else it })
    }

    fun removeLine(line: CartLine) = _state.update { s -> s.copy(cart = s.cart.filterNot { it === line }) }

    /** A scanned or typed barcode: looked up on the session's backend and added to the cart. */
    fun scan(code: String) {
        if (code.isBlank()) return
        val s = _state.value.session
        work {
            val p = api.productByBarcode(s.backend, s.pin, s.store, s.tenant, code.trim()).getOrThrow()
            addToCart(p)
        }
    }

    fun searchCustomers(query: String) = work {
        val found = searchCustomersResult(this, _state.value.session, query).getOrThrow()
        _state.update { it.copy(customerMatches = found, message = if (found.isEmpty()) "No customer matches" else "") }
    }

    fun pickCustomer(c: CrmCustomer) = _state.update {
        it.copy(
            saleCustomerId = c.id, saleCustomerName = c.name, saleCustomerPhone = c.phone, saleCustomerEmail = c.email,
            saleCustomerBusiness = c.businessName, saleCustomerAbn = c.abn,
            saleCustomerAddress = listOf(c.address, c.city, c.state, c.postcode).filter { p -> p.isNotBlank() }.joinToString(", "),
            saleCustomerAccountEnabled = c.accountEnabled, saleCustomerPriceLevel = c.priceLevel,
        )
    }

    fun clearCustomer() = _state.update { clearedCustomer(it) }

    private fun clearedCustomer(s: PosUiState) = s.copy(
        saleCustomerId = "", saleCustomerName = "", saleCustomerPhone = "", saleCustomerEmail = "", saleCustomerBusiness = "",
        saleCustomerAbn = "", saleCustomerAddress = "", saleCustomerAccountEnabled = false, saleCustomerPriceLevel = "retail",
    )

    /** Creates or updates the customer, then attaches the saved one to the sale. */
    fun saveCustomer(draft: CrmCustomer) = work {
        val saved = saveCustomerResult(this, _state.value.session, draft).getOrThrow()
        _state.update { s ->
            s.copy(showCustomerEditor = false, customerMatches = listOf(saved) + s.customerMatches.filterNot { it.id == saved.id })
        }
        pickCustomer(saved)
    }

    // ── Checkout and the offline queue ──────────────────────────────────────

    /** Cart total less the sale discount, never below zero. */
    fun saleTotal(s: PosUiState = _state.value): Double =
        (s.cart.sumOf { it.lineTotal } - (s.saleDiscountAmount.toDoubleOrNull() ?: 0.0)).coerceAtLeast(0.0)

    /**
     * Posts the cart as a sale on the session's backend. When the server can't be reached the sale is
     * queued for Sync instead, and the receipt still shows.
     */
    fun checkout(tender: String = "cash", payment: SalePaymentMeta? = null, paymentNote: String = "") {
        val s = _state.value
        if (s.cart.isEmpty()) {
            _state.update { it.copy(message = "Cart is empty") }
            return
        }
        val session = s.session
        val clientId = UUID.randomUUID().toString()
        val sale = SaleRequest(
            store = session.store, payment = tender, register_id = session.registerId,
            lines = s.cart.map { SaleLineRequest(it.product.barcode, it.qty, it.product.id, it.product.price.toDoubleOrNull()) },
            customerId = s.saleCustomerId, customerName = s.saleCustomerName, customerPhone = s.saleCustomerPhone,
            customerEmail = s.saleCustomerEmail, customerBusinessName = s.saleCustomerBusiness, customerAbn = s.saleCustomerAbn,
            customerAddress = s.saleCustomerAddress, clientSaleId = clientId,
            discountAmount = s.saleDiscountAmount.toDoubleOrNull() ?: 0.0, discountReason = s.saleDiscountReason,
            priceLevel = s.saleCustomerPriceLevel.takeIf { s.saleCustomerId.isNotBlank() }.orEmpty(),
            paymentProvider = payment?.provider.orEmpty(), paymentStatus = payment?.status.orEmpty(),
            paymentTransactionRef = payment?.transactionRef.orEmpty(), paymentAuthCode = payment?.authCode.orEmpty(),
            paymentCardScheme = payment?.cardScheme.orEmpty(), paymentCardLast4 = payment?.cardLast4.orEmpty(),
            paymentAmountCents = payment?.amountCents ?: 0L, paymentMessage = payment?.message.orEmpty(),
        )
        _state.update { it.copy(busy = true, message = "") }
        work {
            try {
                val posted = if (session.backend == BackendMode.BMS) {
                    postSaleBmsResult(session, sale)
                } else {
                    postSaleResult(session, sale).map { it to null }
                }
                val total = "%.2f".format(saleTotal(s))
                posted.onSuccess { (id, serverTotal) ->
                    completeSale(s, id, tender, serverTotal?.ifBlank { null } ?: total, paymentNote, "Sale $id")
                }.onFailure { e ->
                    if (e.cause !is IOException) throw e
                    saleSync.queueSale(
                        PendingSaleEntity(
                            localId = clientId, createdAt = System.currentTimeMillis(), store = session.store, pin = session.pin,
                            registerId = session.registerId, payment = tender,
                            payloadJson = Gson().toJson(mapOf("sale" to sale.copy(offline = true), "backend" to session.backend.name, "tenant" to session.tenant)),
                        ),
                    )
                    _state.update { it.copy(pendingQueue = saleSync.pendingCount(), pendingQueueError = e.message.orEmpty()) }
                    completeSale(s, clientId, tender, total, paymentNote, "Queued offline")
                }
            } finally {
                _state.update { it.copy(busy = false) }
            }
        }
    }

    private fun completeSale(s: PosUiState, id: String, tender: String, total: String, paymentNote: String, label: String) {
        val money = { d: Double -> "%.2f".format(d) }
        val receipt = SaleReceipt(
            id = id, tender = tender, total = total,
            lines = s.cart.map { ReceiptLine(it.product.title, it.qty, money(it.product.price.toDoubleOrNull() ?: 0.0), money(it.lineTotal)) },
            customerName = s.saleCustomerName, customerPhone = s.saleCustomerPhone, customerEmail = s.saleCustomerEmail,
            customerBusinessName = s.saleCustomerBusiness, customerAbn = s.saleCustomerAbn, customerAddress = s.saleCustomerAddress,
            shopName = s.shopBrand.name, staffName = s.session.user?.name.orEmpty(),
            createdAt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(Date()), shop = s.shopBrand,
            registerId = s.session.registerId, paymentNote = paymentNote,
        )
        _state.update {
            clearedCustomer(it).copy(
                lastSaleId = id, lastReceipt = receipt, cartSnapshot = s.cart, snapCustomerId = s.saleCustomerId,
                snapCustomerName = s.saleCustomerName, snapCustomerPhone = s.saleCustomerPhone,
                snapCustomerEmail = s.saleCustomerEmail, snapCustomerBusiness = s.saleCustomerBusiness,
                snapCustomerAbn = s.saleCustomerAbn, snapCustomerAddress = s.saleCustomerAddress,
                showSaleCompleteDialog = true, lastSaleTotalLabel = "$label · $$total", cart = emptyList(),
                saleDiscountAmount = "", saleDiscountReason = "", showCheckout = false,
            )
        }
    }

    /** Sends the offline queue; the badge follows what is left. */
    fun syncPending() = work {
        val r = syncPendingResult(this)
        _state.update {
            it.copy(
                pendingQueue = r.remaining, pendingQueueError = r.lastError,
                message = if (r.lastError.isBlank()) "Synced ${r.synced} sale(s)" else r.lastError,
            )
        }
    }

    fun openSales() {
        _state.update { it.noView().copy(showSales = true) }
        work {
            val sales = fetchRecentSales(this, _state.value.session).getOrThrow()
            _state.update { it.copy(recentSales = sales) }
        }
    }

    // ── Card payment ────────────────────────────────────────────────────────

    /** A manual terminal's result, waiting for staff to confirm Approved or Declined. */
    private var awaitingConfirm: PaymentResult? = null

    fun startCardPayment() {
        val s = _state.value
        if (s.cart.isEmpty()) {
            _state.update { it.copy(message = "Cart is empty") }
            return
        }
        val request = PaymentRequest.fromDollars(saleTotal(s), registerId = s.session.registerId, staffName = s.session.user?.name.orEmpty())
        val terminal = PaymentTerminals.forKind(s.paymentConfig.provider)
        _state.update {
            it.copy(
                showCardPaymentDialog = true, cardPaymentAmountLabel = request.amountLabel(), cardPaymentBusy = true,
                cardPaymentHint = "", cardPaymentManualConfirm = false,
            )
        }
        work {
            try {
                val result = startCardPaymentResult(terminal, s.paymentConfig, request)
                when {
                    result.approved && terminal.kind == PaymentProviderKind.MANUAL -> {
                        awaitingConfirm = result
                        _state.update {
                            it.copy(cardPaymentManualConfirm = true, cardPaymentHint = "Take ${request.amountLabel()} on your EFTPOS, then confirm the result")
                        }
                    }
                    result.approved -> payByCard(result)
                    else -> _state.update { it.copy(cardPaymentHint = result.message.ifBlank { result.status.name }) }
                }
            } finally {
                _state.update { it.copy(cardPaymentBusy = false) }
            }
        }
    }

    /** Staff's answer for a manual terminal: only Approved posts the sale. */
    fun confirmManualCard(approved: Boolean) {
        val result = awaitingConfirm ?: return
        awaitingConfirm = null
        if (approved) {
            payByCard(result)
        } else {
            _state.update { it.copy(showCardPaymentDialog = false, cardPaymentManualConfirm = false, message = "Card declined — cart kept") }
        }
    }

    fun closeCardPayment() {
        awaitingConfirm = null
        _state.update { it.copy(showCardPaymentDialog = false, cardPaymentManualConfirm = false, cardPaymentHint = "") }
    }

    private fun payByCard(result: PaymentResult) {
        _state.update { it.copy(showCardPaymentDialog = false, cardPaymentManualConfirm = false) }
        checkout(result.tenderLabel(), SalePaymentMeta.from(result), result.receiptNote())
    }

    // ── Settings: payment terminal and printer ──────────────────────────────

    fun savePayment() = work {
        val s = _state.value
        val config = s.paymentConfig.copy(
            provider = s.paymentDraftProvider, merchantId = s.paymentDraftMerchantId,
            terminalId = s.paymentDraftTerminalId, notes = s.paymentDraftNotes,
        )
        paymentStore.save(config)
        _state.update { it.copy(message = "Payment terminal saved: ${config.display()}") }
    }

    /** The draft port, or null (with a message) when it isn't a TCP port. */
    private fun draftPort(): Int? = _state.value.printerDraftPort.trim().toIntOrNull()?.takeIf { it in 1..65535 }
        ?: null.also { _state.update { it.copy(message = "Port must be a number from 1 to 65535") } }

    private fun printerWork(block: suspend () -> Unit) {
        _state.update { it.copy(printerBusy = true) }
        work {
            try {
                block()
            } finally {
                _state.update { it.copy(printerBusy = false) }
            }
        }
    }

    fun findPrinters() = printerWork {
        val found = findPrintersOnLanList()
        _state.update { it.copy(printerFound = found, message = "Found ${found.size} printer(s)") }
    }

    fun selectFoundPrinter(p: NetworkPrinter.FoundPrinter) = _state.update {
        it.copy(printerDraftHost = p.host, printerDraftPort = p.port.toString(), printerDraftLabel = p.name)
    }

    /** Auto test (null language) or one language's test page; then asks which page worked. */
    fun testPrinter(lang: NetworkPrinter.Language?) {
        val host = _state.value.printerDraftHost.trim()
        val port = draftPort() ?: return
        printerWork {
            val probe = if (lang == null) testPrinterAutoProbe(host) else testPrinterLanguageProbe(host)
            val result = if (lang == null) testPrinterAutoResult(host, port) else testPrinterLanguageResult(host, port, lang)
            _state.update {
                it.copy(
                    message = "$probe — " + result.fold({ ok -> ok }, { e -> "Test failed: ${e.message}" }),
                    printerAwaitingPick = result.isSuccess,
                )
            }
        }
    }

    fun confirmPrinterLanguage(lang: NetworkPrinter.Language) {
        val s = _state.value
        val port = draftPort() ?: return
        work { saveWorkingLanguage(s.printerDraftHost.trim(), port, s.printerDraftLabel.trim(), lang) }
    }

    fun savePrinter() {
        val s = _state.value
        val port = draftPort() ?: return
        work { savePrinterSettings(this, s.printerDraftHost.trim(), port, s.printerDraftLabel.trim(), s.printerDraftLanguage) }
    }

    fun cancelPrintQueue() = printerWork {
        val r = cancelPrinterQueueResult(_state.value.printerDraftHost.ifBlank { _state.value.printer.host })
        _state.update { it.copy(message = r.fold({ ok -> ok }, { e -> "Cancel failed: ${e.message}" })) }
    }

    fun clearPrinter() = work {
        printerStore.save(PrinterConfig())
        _state.update { it.copy(printerFound = emptyList(), printerAwaitingPick = false, message = "Printer cleared") }
    }

    // ── Receipt delivery ────────────────────────────────────────────────────

    fun openReceipt() = _state.update {
        it.copy(
            showSaleCompleteDialog = false, showReceipt = true, receiptPhone = it.lastReceipt?.customerPhone.orEmpty(),
            receiptEmail = it.lastReceipt?.customerEmail.orEmpty(), receiptSmsOk = false, receiptEmailOk = false,
            receiptPrintOk = false,
        )
    }

    /** Runs one or more deliveries in turn; their outcome lines become the message. */
    private fun <T> deliver(
        subject: T?,
        busy: (PosUiState, Boolean) -> PosUiState,
        steps: List<suspend (T, PosUiState) -> String>,
    ) {
        val s = _state.value
        subject ?: return
        _state.update { busy(it, true) }
        work {
            try {
                val lines = steps.map { step -> runCatching { step(subject, s) }.getOrElse { e -> e.message ?: e.javaClass.simpleName } }
                _state.update { it.copy(message = lines.joinToString(" · ")) }
            } finally {
                _state.update { busy(it, false) }
            }
        }
    }

    private fun deliverReceipt(vararg steps: suspend (SaleReceipt, PosUiState) -> String) =
        deliver(_state.value.lastReceipt, { s, b -> s.copy(receiptDeliverBusy = b) }, steps.toList())

    private val receiptSms: suspend (SaleReceipt, PosUiState) -> String = { receipt, s ->
        val phone = s.receiptPhone.trim()
        if (phone.isBlank()) {
            "No mobile — SMS skipped"
        } else {
            val link = api.createInvoiceShare(s.session.pin, s.session.tenant, receipt).getOrNull()?.invoiceUrl.orEmpty()
            val body = receipt.asSmsText(link)
            DeliverReceiptAllSms(this, phone, body)().getOrElse { e -> error("SMS failed: ${e.message}") }
            DeliverReceiptAllLogSms(this, s.session, phone, body, receipt)()
            _state.update { it.copy(receiptSmsOk = true) }
            "SMS sent"
        }
    }

    private val receiptEmail: suspend (SaleReceipt, PosUiState) -> String = { receipt, s ->
        val email = s.receiptEmail.trim()
        if (email.isBlank()) {
            "No email — email skipped"
        } else {
            val withContact = receipt.copy(customerPhone = s.receiptPhone.trim(), customerEmail = email)
            val pdf = DeliverReceiptAllPdfSafe(withContact)() ?: ByteArray(0)
            val via = DeliverReceiptAllEmail(this, s.session, email, withContact, pdf)().getOrElse { e -> error("Email failed: ${e.message}") }
            _state.update { it.copy(receiptEmailOk = true) }
            "Emailed ($via)"
        }
    }

    /** To the saved network printer when there is one, else Android's print screen. */
    private val receiptPrint: suspend (SaleReceipt, PosUiState) -> String = { receipt, s ->
        val printer = s.printer
        if (printer.isConfigured) {
            NetworkPrinter.printText(printer.host, printer.port, receipt.asShareText(), printer.language)
                .getOrElse { e -> error("Print failed: ${e.message}") }
        } else {
            DeliverReceiptAllPrint(this, DeliverReceiptAllPdf(receipt)(), receipt)()
        }
        _state.update { it.copy(receiptPrintOk = true) }
        if (printer.isConfigured) "Printed on ${printer.display()}" else "Print screen opened"
    }

    fun sendReceiptSms() = deliverReceipt(receiptSms)

    fun emailReceipt() = deliverReceipt(receiptEmail)

    fun printReceipt() = deliverReceipt(receiptPrint)

    fun sendReceiptAll() = deliverReceipt(receiptSms, receiptEmail, receiptPrint)

    // ── Orders board and docket ─────────────────────────────────────────────

    fun openOrders() {
        _state.update { it.noView().copy(showOrders = true) }
        loadOrders()
    }

    fun loadOrders() {
        _state.update { it.copy(ordersStartBackground = true) }
        work {
            try {
                val orders = fetchOpenOrders(this, _state.value.session).getOrThrow()
                    .sortedWith(CreatedAtDescendingComparator(BoardSortKeyComparator()))
                _state.update { it.copy(openOrders = orders, openOrderCount = orders.size) }
            } finally {
                _state.update { it.copy(ordersStartBackground = false) }
            }
        }
    }

    /** Puts the server's copy of an order on the board; a closed order leaves it. */
    private fun showOrder(o: RetailApi.OpenOrder) = _state.update { s ->
        val orders = s.openOrders.mapNotNull { if (it.id == o.id) o.takeIf { o.isOpen() } else it }
        s.copy(openOrders = orders, openOrderCount = orders.size)
    }

    fun advanceOrder(o: RetailApi.OpenOrder) {
        val next = RetailApi.OrderWorkflow.nextStatus(o.status) ?: return
        setOrderStatus(o.id, next)
    }

    fun setOrderStatus(orderId: String, status: String) = work {
        showOrder(setOrderStatusResult(this, _state.value.session, orderId, status.trim().lowercase()).getOrThrow())
    }

    fun setOrderPaymentStatus(orderId: String, paymentStatus: String) = work {
        showOrder(setOrderPaymentStatusResult(this, _state.value.session, orderId, paymentStatus.trim().lowercase()).getOrThrow())
    }

    /** Marks the order ready, then opens the SMS view with it and the "order_ready" template. */
    fun readyAndText(o: RetailApi.OpenOrder) = work {
        val ready = markReadyAndTextResult(o, _state.value.session).getOrThrow()
        showOrder(ready)
        withContext(Dispatchers.Main) { openSms(ready, "order_ready") }
    }

    fun openDocket(o: RetailApi.OpenOrder) = _state.update {
        it.copy(
            showOrderDeliver = true, deliverOrder = o, orderDeliverPhone = o.customerPhone, orderDeliverEmail = o.customerEmail,
            orderSmsOk = false, orderEmailOk = false, orderPrintOk = false,
        )
    }

    /** The order as a receipt, for its docket: lines, totals, customer, delivery and the shop brand. */
    private fun docketReceipt(o: RetailApi.OpenOrder, s: PosUiState) = SaleReceipt(
        id = o.number.ifBlank { o.id }, tender = o.fulfillLabel(), total = o.total, lines = o.lines,
        customerName = o.customerName, customerPhone = s.orderDeliverPhone.trim(), customerEmail = s.orderDeliverEmail.trim(),
        customerBusinessName = o.customerBusiness, customerAddress = o.customerAddress, deliveryAddress = o.deliveryAddress,
        deliveryInstructions = o.deliveryInstructions, shopName = s.shopBrand.name, staffName = s.session.user?.name.orEmpty(),
        createdAt = o.createdAt, shop = s.shopBrand, registerId = s.session.registerId,
        paymentNote = listOf(o.paymentMethodLabel(), o.paymentStatusLabel()).filter { it.isNotBlank() }.joinToString(" · "),
    )

    /** Invoice and delivery links, made once per order so its SMS and pack print share them. */
    private val orderLinks = java.util.concurrent.ConcurrentHashMap<String, RetailApi.InvoiceShareLinks>()

    private fun links(receipt: SaleReceipt, s: PosUiState): RetailApi.InvoiceShareLinks? =
        orderLinks[receipt.id] ?: api.createInvoiceShare(s.session.pin, s.session.tenant, receipt, kind = "order")
            .getOrNull()?.also { orderLinks[receipt.id] = it }

    private val docketSms: suspend (RetailApi.OpenOrder, PosUiState) -> String = { o, s ->
        val phone = s.orderDeliverPhone.trim()
        if (phone.isBlank()) {
            "No mobile — SMS skipped"
        } else {
            val receipt = docketReceipt(o, s)
            val body = receipt.asSmsText(links(receipt, s)?.invoiceUrl.orEmpty())
            DeliverOrderAllSms(this, phone, body)().getOrElse { e -> error("SMS failed: ${e.message}") }
            logDeliverySmsResult(s.session, phone, body, o)
            _state.update { it.copy(orderSmsOk = true) }
            "SMS sent"
        }
    }

    private val docketEmail: suspend (RetailApi.OpenOrder, PosUiState) -> String = { o, s ->
        val email = s.orderDeliverEmail.trim()
        if (email.isBlank()) {
            "No email — email skipped"
        } else {
            val receipt = docketReceipt(o, s)
            val pdf = DeliverOrderAllPdfEmail(receipt)() ?: ByteArray(0)
            val via = emailReceiptResult(s.session, email, receipt, pdf).getOrElse { e -> error("Email failed: ${e.message}") }
            _state.update { it.copy(orderEmailOk = true) }
            "Emailed ($via)"
        }
    }

    /** Packing labels and two invoice copies, the delivery link as the QR: saved printer, else print screen. */
    private val docketPack: suspend (RetailApi.OpenOrder, PosUiState) -> String = { o, s ->
        val receipt = docketReceipt(o, s)
        val scan = links(receipt, s)?.deliveryUrl.orEmpty()
        val printer = s.printer
        if (printer.isConfigured) {
            NetworkPrinter.printText(printer.host, printer.port, receipt.asCombinedPackPrintText(scan), printer.language)
                .getOrElse { e -> error("Print failed: ${e.message}") }
        } else {
            openPackPrint(packPdf(receipt, scan), receipt)
        }
        _state.update { it.copy(orderPrintOk = true) }
        if (printer.isConfigured) "Pack printed on ${printer.display()}" else "Print screen opened"
    }

    private fun deliverDocket(vararg steps: suspend (RetailApi.OpenOrder, PosUiState) -> String) =
        deliver(_state.value.deliverOrder, { s, b -> s.copy(orderDeliverBusy = b) }, steps.toList())

    fun sendDocketSms() = deliverDocket(docketSms)

    fun emailDocket() = deliverDocket(docketEmail)

    fun printDocket() = deliverDocket(docketPack)

    fun sendDocketAll() = deliverDocket(docketSms, docketEmail, docketPack)

    // ── SMS view ────────────────────────────────────────────────────────────

    /** Opens the SMS view, loading templates and open orders; [order] is picked with [template]. */
    fun openSms(order: RetailApi.OpenOrder? = null, template: String = _state.value.smsTemplateKey) {
        _state.update {
            it.noView().copy(showSms = true, smsMode = "order", smsTemplateKey = template, smsBulkProgress = "")
        }
        order?.let { selectSmsOrder(it) }
        work {
            val session = _state.value.session
            val info = api.fetchSmsInfo(session.pin, session.tenant).getOrThrow()
            val orders = api.listOpenOrders(session.pin, session.tenant).getOrThrow()
            _state.update { it.copy(smsTemplates = info.templates, smsShopName = info.shopName, smsOrders = orders) }
            _state.value.smsOrders.firstOrNull { it.id == _state.value.smsOrderId }?.let { selectSmsOrder(it) }
        }
    }

    /** A template with {name} and {shop} filled. */
    private fun fillTemplate(text: String, name: String, s: PosUiState) =
        text.replace("{name}", name.ifBlank { "there" }).replace("{shop}", s.smsShopName.ifBlank { s.shopBrand.name })

    fun selectSmsOrder(o: RetailApi.OpenOrder) = _state.update {
        it.copy(
            smsOrderId = o.id, smsPhone = o.customerPhone,
            smsBody = it.smsTemplates[it.smsTemplateKey]?.let { t -> fillTemplate(t, o.customerName, it) } ?: it.smsBody,
        )
    }

    fun chooseSmsTemplate(key: String) {
        _state.update { it.copy(smsTemplateKey = key) }
        val s = _state.value
        val order = s.smsOrders.firstOrNull { it.id == s.smsOrderId }
        s.smsTemplates[key]?.let { t -> _state.update { it.copy(smsBody = fillTemplate(t, order?.customerName.orEmpty(), it)) } }
    }

    // ── Stock ───────────────────────────────────────────────────────────────

    fun openStock() {
        _state.update { it.noView().copy(showStock = true) }
        work {
            val products = ListProductsCall(this, _state.value.session)().getOrThrow()
            _state.update { withStock(it, products.sortedWith(ProductTitleComparator())) }
        }
    }

    /** The stock list with its out / low counts and the alert line above it. */
    private fun withStock(s: PosUiState, products: List<RetailProduct>): PosUiState {
        val out = products.count { it.isOutOfStock }
        val low = products.count { it.isLowStock() }
        val hint = if (out + low == 0) "All stocked" else "$out out of stock · $low low — reorder soon"
        return s.copy(stockProducts = products, stockOutCount = out, stockLowCount = low, stockAlertHint = hint)
    }

    /** Adds [delta] to a product's stock; the quantity shown is the one the server returns. */
    fun adjustStock(p: RetailProduct, delta: Int) = work {
        val after = adjustStockResult(_state.value.session, p.id, delta).getOrThrow()
        _state.update { s ->
            withStock(s, s.stockProducts.map { if (it.id == p.id) it.copy(qty = after, qtyGympie = after, qtyMurgon = after) else it })
                .copy(message = "${p.title}: $after on hand")
        }
    }

    // ── SMS view: single text, Messages fallback, campaign ──────────────────

    /** Sends the single-mode text from the SIM and logs it with the state's template and order. */
    fun sendSmsViaSim() {
        val s = _state.value
        _state.update { it.copy(busy = true) }
        work {
            try {
                val result = sendSmsViaSimResult(this, s.smsPhone.trim(), s.smsBody)
                val err = result.exceptionOrNull()?.message.orEmpty()
                SendSmsViaSimLog(this, s.session, s.smsPhone.trim(), s.smsBody, s, result.isSuccess, err)()
                _state.update {
                    it.copy(
                        smsNeedsPermission = result.isFailure && !hasSmsPermission(),
                        message = if (result.isSuccess) "SMS sent to ${s.smsPhone.trim()}" else "SMS failed: $err",
                    )
                }
            } finally {
                _state.update { it.copy(busy = false) }
            }
        }
    }

    private fun hasSmsPermission() =
        getApplication<Application>().checkSelfPermission(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED

    /** Set when the Messages app was opened with the text, so coming back can be handled. */
    private var openedMessages = false

    fun messagesOpened() {
        openedMessages = true
    }

    /** MainActivity's onResume: back from the Messages app runs [onReturnedFromMessages]. */
    fun onAppResumed() {
        if (!openedMessages) return
        openedMessages = false
        val s = _state.value
        viewModelScope.launch { onReturnedFromMessages(s.session, s.smsPhone.trim(), s.smsBody, s) }
    }

    fun setSmsMode(mode: String) {
        if (mode == "campaign" && _state.value.session.user?.canSendMarketingSms() != true) return
        _state.update { it.copy(smsMode = mode, smsBulkProgress = "") }
        if (mode == "campaign") loadCampaignCustomers()
    }

    fun setCampaignFilter(text: String) {
        _state.update { it.copy(smsCampaignFilter = text) }
        loadCampaignCustomers()
    }

    private fun loadCampaignCustomers() = work {
        val s = _state.value
        val list = api.listCustomers(s.session.pin, s.session.tenant, s.smsCampaignFilter).getOrThrow()
        _state.update { it.copy(smsCrmList = list) }
    }

    fun selectAllCustomersWithPhone() = _state.update { s ->
        s.copy(smsSelectedCustomerIds = s.smsCrmList.filter { it.phone.isNotBlank() }.map { it.id }.toSet())
    }

    fun toggleCustomer(id: String) = _state.update { s ->
        s.copy(smsSelectedCustomerIds = if (id in s.smsSelectedCustomerIds) s.smsSelectedCustomerIds - id else s.smsSelectedCustomerIds + id)
    }

    fun insertThankYouTemplate() = _state.update {
        it.copy(smsBody = "Hi {name}, thank you for shopping with {shop}. We hope to see you again soon!")
    }

    /** One message per selected customer in turn, {name} and {shop} filled, each logged as "campaign". */
    fun sendCampaign() {
        val s = _state.value
        val targets = s.smsCrmList.filter { it.id in s.smsSelectedCustomerIds }
        _state.update { it.copy(busy = true) }
        work {
            var sent = 0
            var failed = 0
            try {
                targets.forEachIndexed { i, c ->
                    val body = fillTemplate(s.smsBody, c.name, s)
                    val result = if (c.phone.isBlank()) Result.failure(IllegalStateException("No phone")) else sendSmsResult(this, c.phone, body)
                    if (c.phone.isNotBlank()) logCampaignSms(this, s.session, c.phone, body, result)
                    if (result.isSuccess) sent++ else failed++
                    _state.update { it.copy(smsBulkProgress = "Sent ${i + 1} of ${targets.size}") }
                }
            } finally {
                _state.update {
                    it.copy(
                        busy = false, smsBulkProgress = "Campaign: $sent sent, $failed failed",
                        smsNeedsPermission = failed > 0 && !hasSmsPermission(),
                    )
                }
            }
        }
    }
}
