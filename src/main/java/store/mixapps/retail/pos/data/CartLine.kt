/*
 * Pairs a retail product with a cart quantity.
 */
package store.mixapps.retail.pos.data

data class CartLine(
    val product: RetailProduct,
    val qty: Int,
) {
    /**
     * An unparseable price counts as zero, so "abc" × 3 gives 0.0.
     */
    val lineTotal: Double
        get() = (product.price.toDoubleOrNull() ?: 0.0) * qty
}
