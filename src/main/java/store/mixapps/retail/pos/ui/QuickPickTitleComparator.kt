/*
 * Sorts products by title with case ignored, comparing lowercase forms so "apple" comes before
 * "Banana".
 */
package store.mixapps.retail.pos.ui

import store.mixapps.retail.pos.data.RetailProduct

private class QuickPickTitleComparator : Comparator<RetailProduct> {
    override fun compare(a: RetailProduct, b: RetailProduct): Int = compareValues(
        a.title.lowercase(),
        b.title.lowercase(),
    )
}
