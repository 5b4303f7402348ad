package store.mixapps.retail.pos.data

/** One completed sale. */
data class RecentSale(
    val id: String,
    val total: String,
    val tender: String,
    val createdAt: String,
    val customerName: String = "",
    /** Short "Lemon Tart, Battered Item" summary of the line items. */
    val itemsSummary: String = "",
)
