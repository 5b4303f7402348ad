package store.mixapps.retail.pos.ui

import store.mixapps.retail.pos.data.BackendMode
import store.mixapps.retail.pos.data.CartLine
import store.mixapps.retail.pos.data.CrmCustomer
import store.mixapps.retail.pos.data.PosSession
import store.mixapps.retail.pos.data.RecentSale
import store.mixapps.retail.pos.data.RetailApi
import store.mixapps.retail.pos.data.RetailProduct
import store.mixapps.retail.pos.data.SaleReceipt
import store.mixapps.retail.pos.data.ShopBrand
import store.mixapps.retail.pos.payments.PaymentConfig
import store.mixapps.retail.pos.payments.PaymentProviderKind
import store.mixapps.retail.pos.print.NetworkPrinter
import store.mixapps.retail.pos.print.PrinterConfig

/**
 * Single state holder for the whole POS UI.
 */
data class PosUiState(
    val session: PosSession = PosSession(),
    val cart: List<CartLine> = emptyList(),
    val message: String = "",
    val busy: Boolean = false,

    // Sheet visibility
    val showScanner: Boolean = false,
    val showSms: Boolean = false,
    /** Orders board. */
    val showOrders: Boolean = false,
    /** Stock view. */
    val showStock: Boolean = false,
    /** Receipt delivery sheet. */
    val showReceipt: Boolean = false,
    /** Order docket delivery sheet. */
    val showOrderDeliver: Boolean = false,
    /** Order shown in [showOrderDeliver]. */
    val deliverOrder: RetailApi.OpenOrder? = null,
    /** Editable contact fields for [showOrderDeliver]. */
    val orderDeliverPhone: String = "",
    val orderDeliverEmail: String = "",
    val orderDeliverBusy: Boolean = false,
    val orderSmsOk: Boolean = false,
    val orderEmailOk: Boolean = false,
    val orderPrintOk: Boolean = false,
    /** Recent sales sheet. */
    val showSales: Boolean = false,
    val showPrinter: Boolean = false,
    val showCheckout: Boolean = false,
    val printDialogOpened: Boolean = false,
    val lastReceipt: SaleReceipt? = null,
    val receiptPhone: String = "",
    val receiptEmail: String = "",
    val receiptSmsOk: Boolean = false,
    val receiptEmailOk: Boolean = false,
    val receiptPrintOk: Boolean = false,
    val receiptDeliverBusy: Boolean = false,
    /** Sale-complete dialog. */
    val showSaleCompleteDialog: Boolean = false,
    val postSaleNeedsDecision: Boolean = false,
    val lastSaleTotalLabel: String = "",
    /** Cart lines captured for the completed sale. */
    val cartSnapshot: List<CartLine> = emptyList(),
    val snapCustomerId: String = "",
    val snapCustomerName: String = "",
    val snapCustomerPhone: String = "",
    val snapCustomerEmail: String = "",
    val snapCustomerBusiness: String = "",
    val snapCustomerAbn: String = "",
    val snapCustomerAddress: String = "",
    val recentSales: List<RecentSale> = emptyList(),

    // Branding + printer
    val shopBrand: ShopBrand = ShopBrand(),
    val printer: PrinterConfig = PrinterConfig(),
    val printerDraftHost: String = "",
    val printerDraftPort: String = "9100",
    val printerDraftLabel: String = "",
    val printerDraftLanguage: NetworkPrinter.Language = NetworkPrinter.Language.TEXT,
    val printerAwaitingPick: Boolean = false,
    val printerFound: List<NetworkPrinter.FoundPrinter> = emptyList(),
    val printerBusy: Boolean = false,

    // Payment terminal
    val paymentConfig: PaymentConfig = PaymentConfig(),
    val paymentDraftProvider: PaymentProviderKind = PaymentProviderKind.MANUAL,
    val paymentDraftMerchantId: String = "",
    val paymentDraftTerminalId: String = "",
    val paymentDraftNotes: String = "",

    val showCardPaymentDialog: Boolean = false,
    val cardPaymentAmountLabel: String = "",
    val cardPaymentHint: String = "",
    val cardPaymentManualConfirm: Boolean = false,
    val cardPaymentBusy: Boolean = false,

    // Orders board
    val openOrders: List<RetailApi.OpenOrder> = emptyList(),
    /** True while an orders load runs. */
    val ordersStartBackground: Boolean = false,
    val openOrderCount: Int = 0,
    val liveHint: String = "",

    // Stock view
    val stockProducts: List<RetailProduct> = emptyList(),
    val stockFilterLow: Boolean = false,
    val stockOutCount: Int = 0,
    val stockLowCount: Int = 0,
    val stockAlertHint: String = "",

    /** Catalogue products. */
    val catalogProducts: List<RetailProduct> = emptyList(),
    val catalogQuery: String = "",
    val catalogCategory: String = "",

    // Customer attached to this sale; distinct from the SMS-targeting fields below.
    val saleCustomerId: String = "",
    val saleCustomerName: String = "",
    val saleCustomerPhone: String = "",
    val saleCustomerEmail: String = "",
    // Trade fields for this sale
    val saleCustomerBusiness: String = "",
    val saleCustomerAbn: String = "",
    val saleCustomerAddress: String = "",
    val saleCustomerAccountEnabled: Boolean = false,
    val saleCustomerPriceLevel: String = "retail",
    /** Sale discount amount. */
    val saleDiscountAmount: String = "",
    /** Optional discount note. */
    val saleDiscountReason: String = "",
    val customerMatches: List<CrmCustomer> = emptyList(),
    val showCustomerEditor: Boolean = false,
    val lastSaleId: String = "",

    // Offline queue badge
    val pendingQueue: Int = 0,
    val pendingQueueError: String = "",

    // ── Setup ──
    val setupPin: String = "",
    val setupStore: String = "gympie",
    val setupRegister: String = "",
    val setupBackend: BackendMode = BackendMode.BMS,
    val setupTenant: String = "sampletenant",

    // ── SMS ──
    val smsPhone: String = "",
    val smsBody: String = "",
    val smsTemplateKey: String = "order_ready",
    val smsOrderId: String = "",
    val smsTemplates: Map<String, String> = emptyMap(),
    val smsShopName: String = "",
    val smsOrders: List<RetailApi.OpenOrder> = emptyList(),
    // Set when the SMS can't be sent directly.
    val smsNeedsPermission: Boolean = false,
    /**
     * Set when the operator returns from the system Messages app.
     */
    val smsReturnedFromMessages: Boolean = false,
    // ── SMS mode (default "order") ──
    val smsMode: String = "order",
    // CRM customers list
    val smsCrmList: List<CrmCustomer> = emptyList(),
    // Selected customer IDs for bulk send
    val smsSelectedCustomerIds: Set<String> = emptySet(),
    // Campaign filter; "" = all
    val smsCampaignFilter: String = "",
    // Bulk send progress text
    val smsBulkProgress: String = "",
)
