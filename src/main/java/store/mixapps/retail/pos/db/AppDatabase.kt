/*
 * Lazily builds one Room database for the pending_sales table and returns that same instance from
 * every later get call.
 */
package store.mixapps.retail.pos.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [PendingSaleEntity::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
  abstract fun pendingSaleDao(): PendingSaleDao

  companion object {
    @Volatile private var instance: AppDatabase? = null

    fun get(context: Context): AppDatabase {
      instance?.let { return it }
      // Rechecking under the lock keeps two racing threads from each building a database.
      return synchronized(this) {
        instance ?: Room.databaseBuilder(
          context.applicationContext,
          AppDatabase::class.java,
          "mix_retail_pos.db"
        ).build().also { instance = it }
      }
    }
  }
}
