package store.mixapps.retail.pos.sync

/** Result of a sync cycle: items synced, items remaining, and the last error message (empty when none). */
data class SyncResult(
    val synced: Int,
    val remaining: Int,
    val lastError: String = "",
)
