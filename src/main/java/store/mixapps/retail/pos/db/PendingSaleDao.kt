/*
 * Suspending Room access to the pending_sales queue: read oldest first, insert or overwrite by
 * localId, delete, and count.
 */
package store.mixapps.retail.pos.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PendingSaleDao {
  @Query("SELECT * FROM pending_sales ORDER BY createdAt ASC")
  suspend fun all(): List<PendingSaleEntity>

  @Insert(onConflict = OnConflictStrategy.REPLACE)
  suspend fun insert(entity: PendingSaleEntity)

  @Delete
  suspend fun delete(entity: PendingSaleEntity)

  /**
   * Sets attempts rather than adding to it, so the caller passes the new total; an unknown id
   * changes no row.
   */
  @Query("UPDATE pending_sales SET attempts = :attempts, lastError = :error WHERE localId = :id")
  suspend fun markAttempt(id: String, attempts: Int, error: String)

  @Query("SELECT COUNT(*) FROM pending_sales")
  suspend fun count(): Int
}
