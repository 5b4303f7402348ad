/*
 * Authenticates through the view model's api with the given backend, pin, store and tenant,
 * returning the RetailUser Result unchanged.
 */
package store.mixapps.retail.pos.ui

import store.mixapps.retail.pos.data.BackendMode
import store.mixapps.retail.pos.data.RetailUser

internal fun signInAuthResult(
    viewModel: PosViewModel,
    backend: BackendMode,
    pin: String,
    store: String,
    tenant: String,
): Result<RetailUser> = viewModel.api.auth(backend, pin, store, tenant)
