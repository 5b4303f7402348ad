/*
 * Orders open orders only by comparing their board sort keys with compareValues, where a null key
 * sorts before any non-null key.
 */
package store.mixapps.retail.pos.ui

import store.mixapps.retail.pos.data.RetailApi

/** Board column ordering following [RetailApi.OpenOrder.boardSortKey]. */
class BoardSortKeyComparator : Comparator<RetailApi.OpenOrder> {
    override fun compare(a: RetailApi.OpenOrder, b: RetailApi.OpenOrder): Int =
        compareValues(a.boardSortKey(), b.boardSortKey())
}
