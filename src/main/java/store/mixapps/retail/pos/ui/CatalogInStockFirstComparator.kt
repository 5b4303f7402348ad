package store.mixapps.retail.pos.ui

import store.mixapps.retail.pos.data.RetailProduct

/**
 * In-stock-first ordering: items with qty>0 sort before sold-out ones.
 */
class CatalogInStockFirstComparator : Comparator<RetailProduct> {
    /**
     * Arguments are swapped so in-stock (true) sorts before sold-out (false).
     */
    override fun compare(a: RetailProduct, b: RetailProduct): Int =
        compareValues(b.qty > 0, a.qty > 0)
}
