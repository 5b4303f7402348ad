package store.mixapps.retail.pos.ui

import store.mixapps.retail.pos.data.SaleReceipt
import store.mixapps.retail.pos.print.PackingLabelPdf

/**
 * Packing PDF for [receipt] (three pages, more for a long order), rendered by PackingLabelPdf.packThreePages
 * with [deliveryPayload] passed through.
 */
suspend fun PosViewModel.packPdf(receipt: SaleReceipt, deliveryPayload: String): ByteArray =
    PackingLabelPdf.packThreePages(receipt, deliveryPayload)
