package store.mixapps.retail.pos.ui

import store.mixapps.retail.pos.data.PosSession

/** Adjust one product's stock by [delta] for the session's tenant. */
suspend fun PosViewModel.adjustStockResult(session: PosSession, productId: String, delta: Int): Result<Int> =
    api.adjustStock(session.pin, session.tenant, productId, delta)
