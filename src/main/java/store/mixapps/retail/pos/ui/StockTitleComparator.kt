/*
 * Sorts stock products by title with case ignored, comparing lowercase forms so "Apple" and
 * "apple" compare equal.
 */
package store.mixapps.retail.pos.ui

import store.mixapps.retail.pos.data.RetailProduct

private class StockTitleComparator : Comparator<RetailProduct> {
    override fun compare(a: RetailProduct, b: RetailProduct): Int = compareValues(
        a.title.lowercase(),
        b.title.lowercase(),
    )
}
