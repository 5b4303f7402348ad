/*
 * Content-type lambda that returns null for every item.
 */
package store.mixapps.retail.pos.ui

private val PosCartTallyNoContentType: (Any?) -> Nothing? = { null }
