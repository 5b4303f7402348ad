/*
 * Saves a signed-in session by passing pin, store, register, user, backend and tenant to the view
 * model's sessionStore.
 */
package store.mixapps.retail.pos.ui

import store.mixapps.retail.pos.data.BackendMode
import store.mixapps.retail.pos.data.RetailUser

/**
 * Suspends until saveSession completes; the inferred return type is whatever saveSession returns.
 */
internal suspend fun signInSaveSession(
    viewModel: PosViewModel,
    pin: String,
    store: String,
    register: String,
    user: RetailUser,
    backend: BackendMode,
    tenant: String,
) =
        viewModel.sessionStore.saveSession(
                pin,
                store,
                register,
                user,
                backend,
                tenant,
        )
