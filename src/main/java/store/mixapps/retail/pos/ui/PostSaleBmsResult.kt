package store.mixapps.retail.pos.ui

import store.mixapps.retail.pos.data.PosSession
import store.mixapps.retail.pos.data.SaleRequest

/** Checkout: post the full sale through the BMS endpoint for the session's tenant. */
suspend fun PosViewModel.postSaleBmsResult(session: PosSession, sale: SaleRequest): Result<Pair<String, String?>> {
    // Unlike postSaleResult, only pin and tenant are sent, not backend or store.
    return api.postSaleBmsFull(session.pin, session.tenant, sale)
}
