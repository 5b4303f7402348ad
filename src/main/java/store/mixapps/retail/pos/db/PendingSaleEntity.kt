/*
 * One queued sale row in pending_sales, keyed by localId; createdAt orders the DAO listing, and
 * markAttempt rewrites attempts and lastError.
 */
package store.mixapps.retail.pos.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "pending_sales")
data class PendingSaleEntity(
  @PrimaryKey val localId: String,
  val createdAt: Long,
  val store: String,
  val pin: String,
  val registerId: String,
  val payment: String,
  val payloadJson: String,
  val attempts: Int = 0,
  val lastError: String = ""
)
