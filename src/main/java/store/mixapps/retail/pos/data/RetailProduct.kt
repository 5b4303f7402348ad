/*
 * Holds one product's stock and pricing fields and derives per-store counts, a scan key and
 * low-stock status from them, using only those fields.
 */
package store.mixapps.retail.pos.data

import kotlin.math.ceil

data class RetailProduct(
    val id: String = "",
    val barcode: String = "",
    val sku: String = "",
    val title: String = "",
    val price: String = "0.00",
    val qty: Int = 0,
    val qtyGympie: Int = 0,
    val qtyMurgon: Int = 0,
    /** BMS optional pre-formatted line, e.g. "Gympie: 15 · Murgon: 3". */
    val stockLabel: String = "",
    val lowStockAt: Int = 5,
    val category: String = "",
    val tags: List<String> = emptyList(),
) {
    val isPopular: Boolean
        get() = tags.any { it.equals("popular", ignoreCase = true) }

    /**
     * In BMS mode, when both store counts are zero or below, the combined qty is returned; for
     * example, qtyGympie 0, qtyMurgon 0 and qty 7 give 7.
     */
    fun onHand(store: String, mode: BackendMode): Int = when (mode) {
        BackendMode.BMS -> when (store.lowercase()) {
            "gympie", "main" -> if (qtyGympie <= 0 && qtyMurgon <= 0) qty else qtyGympie
            "murgon" -> if (qtyMurgon <= 0 && qtyGympie <= 0) qty else qtyMurgon
            else -> qty
        }
        BackendMode.CARNEY -> if (store == "murgon") qtyMurgon else qtyGympie
    }

    fun scanKey(): String = if (barcode.isBlank()) id.ifBlank { sku } else barcode

    val isOutOfStock: Boolean
        get() = qty <= 0

    fun isLowStock(fraction: Double = 0.2): Boolean {
        if (qty <= 0) return false
        // With qty 3 and lowStockAt 5, estimatedFull is 25, twentyPct is 5 and reorderAt is 5, so
        // 3 counts as low.
        val estimatedFull = maxOf(qty, if (lowStockAt > 0) lowStockAt * 5 else 25)
        val twentyPct = maxOf(1, ceil(estimatedFull * fraction).toInt())
        val reorderAt = maxOf(lowStockAt.coerceAtLeast(0), twentyPct)
        return qty <= reorderAt
    }
}
