/*
 * Maps a list index to the key of that item.
 */
package store.mixapps.retail.pos.ui

private class PosCartTallyItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
