/*
 * Wraps another open-order comparator and breaks its ties by creation time, newest first.
 */
package store.mixapps.retail.pos.ui

import store.mixapps.retail.pos.data.RetailApi

private class ThenByCreatedAtDescendingComparator(
    private val previousComparator: Comparator<RetailApi.OpenOrder>,
) : Comparator<RetailApi.OpenOrder> {
    override fun compare(a: RetailApi.OpenOrder, b: RetailApi.OpenOrder): Int {
        val previousCompare = previousComparator.compare(a, b)
        // The arguments are swapped for descending order: createdAt 5 against 9 puts the order
        // created at 9 first.
        return if (previousCompare != 0) previousCompare else compareValues(b.createdAt, a.createdAt)
    }
}
