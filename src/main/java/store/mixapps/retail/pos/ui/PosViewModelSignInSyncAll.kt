/*
 * Runs the view model's saleSync.syncAll and returns its SyncResult unchanged.
 */
package store.mixapps.retail.pos.ui

import store.mixapps.retail.pos.sync.SyncResult

internal suspend fun signInSyncAll(viewModel: PosViewModel): SyncResult = viewModel.saleSync.syncAll()
