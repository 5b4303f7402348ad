package store.mixapps.retail.pos.ui

import store.mixapps.retail.pos.data.RetailProduct

/**
 * Applies [previous] first (e.g. [CatalogInStockFirstComparator]) and
 * breaks ties by a case-insensitive comparison of the titles.
 */
class CatalogTitleComparator(
    private val previous: Comparator<in RetailProduct>
) : Comparator<RetailProduct> {
    override fun compare(a: RetailProduct, b: RetailProduct): Int {
        val first = previous.compare(a, b)
        if (first != 0) return first
        // Titles only break ties; lowercasing puts "apple" before "Banana", which plain string
        // order would reverse.
        return compareValues(a.title.lowercase(), b.title.lowercase())
    }
}
