/*
 * Lists open orders through the model's API with the session PIN and tenant, returning the API's
 * Result unchanged.
 */
package store.mixapps.retail.pos.ui

import store.mixapps.retail.pos.data.PosSession
import store.mixapps.retail.pos.data.RetailApi

internal fun fetchOpenOrders(model: PosViewModel, session: PosSession): Result<List<RetailApi.OpenOrder>> =
    model.api.listOrders(session.pin, session.tenant)
