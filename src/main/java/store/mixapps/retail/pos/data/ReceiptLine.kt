/*
 * A receipt row whose prices are strings, unlike CartLine's Double total.
 */
package store.mixapps.retail.pos.data

data class ReceiptLine(
    val title: String,
    val qty: Int,
    val unitPrice: String,
    val lineTotal: String,
)
