/*
 * Wraps another comparator and, only when it reports a tie, puts the newer order first by
 * comparing createdAt in reverse.
 */
package store.mixapps.retail.pos.ui

import store.mixapps.retail.pos.data.RetailApi

class CreatedAtDescendingComparator(
    private val previous: Comparator<RetailApi.OpenOrder>,
) : Comparator<RetailApi.OpenOrder> {
    override fun compare(a: RetailApi.OpenOrder, b: RetailApi.OpenOrder): Int {
        val previousCompare = previous.compare(a, b)
        // Example: if previous returns 0 and b was created later than a, the tie-break returns a
        // positive value, so b sorts ahead of a.
        return if (previousCompare != 0) {
            previousCompare
        } else {
            // Ties are broken by createdAt, descending.
            compareValues(b.createdAt, a.createdAt)
        }
    }
}
