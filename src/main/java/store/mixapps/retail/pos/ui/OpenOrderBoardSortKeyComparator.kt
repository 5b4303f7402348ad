/*
 * Orders open orders by their boardSortKey using compareValues, so a null key sorts before any
 * other.
 */
package store.mixapps.retail.pos.ui

import store.mixapps.retail.pos.data.RetailApi

private class OpenOrderBoardSortKeyComparator : Comparator<RetailApi.OpenOrder> {
    override fun compare(a: RetailApi.OpenOrder, b: RetailApi.OpenOrder): Int = compareValues(
        a.boardSortKey(),
        b.boardSortKey(),
    )
}
