/*
 * Maps a list index to the content type of that item.
 */
package store.mixapps.retail.pos.ui

private class PosCartTallyItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
