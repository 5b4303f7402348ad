package store.mixapps.retail.pos.ui

import store.mixapps.retail.pos.data.PosSession
import store.mixapps.retail.pos.data.SaleRequest

/** Checkout: post the sale to the session's own backend and store. */
suspend fun PosViewModel.postSaleResult(session: PosSession, sale: SaleRequest): Result<String> {
    // Backend, pin, store and tenant all come from one session, in this order.
    return api.postSale(session.backend, session.pin, session.store, session.tenant, sale)
}
