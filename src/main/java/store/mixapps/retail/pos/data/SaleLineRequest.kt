package store.mixapps.retail.pos.data

/**
 * One line of a sale request.
 */
data class SaleLineRequest(
    val barcode: String,
    val qty: Int,
    // Defaults to "" when no product id is set.
    val productId: String = "",
    val unitPrice: Double? = null,
)
