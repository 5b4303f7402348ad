/*
 * Clears the view model's sessionStore, the same call signOutClear makes.
 */
package store.mixapps.retail.pos.ui

internal suspend fun switchUserClear(viewModel: PosViewModel) = viewModel.sessionStore.clear()
