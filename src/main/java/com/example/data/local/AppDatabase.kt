/*
 * Declares the Room database over three tables at schema version 2, gives out one DAO per table,
 * and keeps a single shared instance per process. An upgrade from version 1 runs MIGRATION_1_2,
 * which only adds the hr_messages table. Any version step with no registered migration falls back
 * to dropping and recreating the tables, which loses their rows.
 */
package com.example.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.example.data.local.dao.FingerScanDao
import com.example.data.local.dao.HrMessageDao
import com.example.data.local.dao.NotificationDao
import com.example.data.local.entity.FingerScanEntity
import com.example.data.local.entity.HrMessageEntity
import com.example.data.local.entity.NotificationEntity

@Database(
    entities = [
        FingerScanEntity::class,
        NotificationEntity::class,
        HrMessageEntity::class
    ],
    version = 2,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun fingerScanDao(): FingerScanDao
    abstract fun notificationDao(): NotificationDao
    abstract fun hrMessageDao(): HrMessageDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * This SQL must match the hr_messages statement used for fresh installs exactly, including
         * NOT NULL flags and the primary key. Otherwise an upgraded database fails schema
         * validation when it is opened.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `hr_messages` " +
                    "(`id` INTEGER NOT NULL, " +
                    "`title` TEXT NOT NULL, " +
                    "`body` TEXT NOT NULL, " +
                    "`sender` TEXT NOT NULL, " +
                    "`timestamp` INTEGER NOT NULL, " +
                    "`isRead` INTEGER NOT NULL, " +
                    "PRIMARY KEY(`id`))"
                )
            }
        }

        fun getDatabase(context: Context): AppDatabase {
            // This is double-checked locking. The unlocked read serves the common case, and the
            // second read inside synchronized stops two threads that both saw null from building
            // two databases.
            return INSTANCE ?: synchronized(this) {
                INSTANCE?.let { return it }
                // The application context is used so the singleton never holds an Activity.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "jb_employee_info.db"
                )
                    .addMigrations(MIGRATION_1_2)
                    .fallbackToDestructiveMigration()
                    .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
