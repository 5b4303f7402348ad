/*
 * Builds the order pack PDF bytes for a receipt and scan string through
 * PackingLabelPdf.packThreePages.
 */
package store.mixapps.retail.pos.ui

import store.mixapps.retail.pos.data.SaleReceipt
import store.mixapps.retail.pos.print.PackingLabelPdf

internal suspend fun packOrderPackPdf(receipt: SaleReceipt, scan: String): ByteArray {
    return PackingLabelPdf.packThreePages(receipt, scan)
}
