/*
 * Lists recent sales through the model's API with the session PIN and tenant, returning the API's
 * Result unchanged.
 */
package store.mixapps.retail.pos.ui

import store.mixapps.retail.pos.data.PosSession
import store.mixapps.retail.pos.data.RecentSale

internal fun fetchRecentSales(model: PosViewModel, session: PosSession): Result<List<RecentSale>> =
    model.api.listRecentSales(session.pin, session.tenant)
