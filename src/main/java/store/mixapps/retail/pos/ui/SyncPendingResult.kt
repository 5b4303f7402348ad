package store.mixapps.retail.pos.ui

/** Syncs all pending sales through the view model's sale sync. */
suspend fun syncPendingResult(viewModel: PosViewModel) = viewModel.saleSync.syncAll()
