/*
 * Orders products by title ignoring letter case, so "apple" sorts before "Banana".
 */
package store.mixapps.retail.pos.ui

import store.mixapps.retail.pos.data.RetailProduct

class ProductTitleComparator : Comparator<RetailProduct> {
    override fun compare(a: RetailProduct, b: RetailProduct): Int =
        compareValues(a.title.lowercase(), b.title.lowercase())
}
