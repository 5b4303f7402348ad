/*
 * Lists stock products through the model's API with the session PIN and tenant, returning the
 * API's Result unchanged.
 */
package store.mixapps.retail.pos.ui

import store.mixapps.retail.pos.data.PosSession
import store.mixapps.retail.pos.data.RetailProduct

private fun fetchStock(model: PosViewModel, session: PosSession): Result<List<RetailProduct>> =
    model.api.listProducts(session.pin, session.tenant)
