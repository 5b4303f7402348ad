package store.mixapps.retail.pos.ui

/**
 * Applies [previous] first (e.g. [CatalogInStockFirstComparator]) and
 * breaks ties by a case-insensitive comparison of the titles.
 */
class CatalogTitleComparator(
    private val previous: Comparator<in store.mixapps.retail.pos.data.RetailProduct>
) : Comparator<store.mixapps.retail.pos.data.RetailProduct> {
    override fun compare(a: store.mixapps.retail.pos.data.RetailProduct, b: store.mixapps.retail.pos.data.RetailProduct): Int {
        val first = previous.compare(a, b)
        if (first != 0) return first
        // Titles only break ties; lowercasing puts "apple" before "Banana", which plain string
        // order would reverse.
        return compareValues(a.title.lowercase(), b.title.lowercase())
    }
}
