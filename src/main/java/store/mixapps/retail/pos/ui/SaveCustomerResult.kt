/*
 * Saves a customer draft through the model's API with the session PIN and tenant, returning the
 * API's Result.
 */
package store.mixapps.retail.pos.ui

import store.mixapps.retail.pos.data.CrmCustomer
import store.mixapps.retail.pos.data.PosSession

internal fun saveCustomerResult(model: PosViewModel, session: PosSession, draft: CrmCustomer): Result<CrmCustomer> =
    model.api.saveCustomer(session.pin, session.tenant, draft)
