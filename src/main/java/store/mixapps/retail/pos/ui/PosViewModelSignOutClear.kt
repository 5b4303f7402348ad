/*
 * Clears the view model's sessionStore, suspending until the clear call returns.
 */
package store.mixapps.retail.pos.ui

internal suspend fun signOutClear(viewModel: PosViewModel) = viewModel.sessionStore.clear()
