/*
 * Searches customers through the model's API, trimming the query first so " ann " is sent as
 * "ann".
 */
package store.mixapps.retail.pos.ui

import store.mixapps.retail.pos.data.CrmCustomer
import store.mixapps.retail.pos.data.PosSession

internal fun searchCustomersResult(model: PosViewModel, session: PosSession, query: String): Result<List<CrmCustomer>> =
    model.api.searchCustomers(session.pin, session.tenant, query.trim())
