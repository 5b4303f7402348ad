/*
 * Holds one point-of-sale sale: the store, register, payment and sale lines are required, while
 * customer details, discounts, price level, offline and credit flags and payment results are
 * optional.
 */
package store.mixapps.retail.pos.data

/**
 * Every field other than store, payment, register_id and lines has a default of an empty string,
 * zero or false, so callers can leave it out. The channel defaults to "pos".
 */
data class SaleRequest(
    val store: String,
    val channel: String = "pos",
    val payment: String,
    val register_id: String,
    val lines: List<SaleLineRequest>,
    val customerId: String = "",
    val customerName: String = "",
    val customerPhone: String = "",
    val customerEmail: String = "",
    val customerBusinessName: String = "",
    val customerAbn: String = "",
    val customerAddress: String = "",
    val clientSaleId: String = "",
    val offline: Boolean = false,
    val discountAmount: Double = 0.0,
    val discountPercent: Double = 0.0,
    val discountReason: String = "",
    val priceLevel: String = "",
    val creditOverride: Boolean = false,
    val paymentProvider: String = "",
    val paymentStatus: String = "",
    val paymentTransactionRef: String = "",
    val paymentAuthCode: String = "",
    val paymentCardScheme: String = "",
    val paymentCardLast4: String = "",
    val paymentAmountCents: Long = 0,
    val paymentMessage: String = ""
)
