package store.mixapps.retail.pos.ui

import store.mixapps.retail.pos.data.PosSession
import store.mixapps.retail.pos.data.SaleReceipt

/** Email the receipt together with its PDF. */
suspend fun PosViewModel.emailReceiptResult(
    session: PosSession, email: String, receipt: SaleReceipt, pdfEmail: ByteArray
): Result<String> = api.emailReceipt(session.pin, session.tenant, email, receipt, pdfEmail)
