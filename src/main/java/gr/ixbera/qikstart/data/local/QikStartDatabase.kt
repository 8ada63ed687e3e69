/*
 * Declares the app's Room database, covering vehicles, fuel, trips with their GPS points, stops,
 * riding events and motion samples, and the service book. The get method hands out one shared
 * instance per process. Each schema step from version 1 to 7 is a Migration object that runs raw
 * SQL, and get registers all six so Room can chain them when opening an older file. For example, a
 * version-3 file runs 3→4, 4→5, 5→6 and 6→7 in turn. After the chain runs, Room checks the result
 * against the tables it derives from the entity classes, so every hand-written statement must
 * match that schema exactly or the open fails.
 */
package gr.ixbera.qikstart.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * The app's Room database.
 */
@Database(
    entities = [VehicleEntity::class, FuelEntryEntity::class,
        TripEntity::class, TripPointEntity::class, TripStopEntity::class, RidingEventEntity::class, MotionSampleEntity::class,
        ServiceItemEntity::class, ServiceRecordEntity::class, OdometerReadingEntity::class,
        ServiceSessionEntity::class],
    version = 7,
    exportSchema = true,
)
/**
 * Raising version without adding a matching Migration to get makes Room throw on opening an
 * existing file at the old version, because no destructive fallback is configured on the builder.
 */
abstract class QikStartDatabase : RoomDatabase() {
    /**
     * Room's generated subclass implements each accessor. Callers reach them through the instance
     * returned by get.
     */
    abstract fun vehicleDao(): VehicleDao
    abstract fun fuelDao(): FuelDao
    abstract fun maintenanceDao(): MaintenanceDao
    abstract fun tripDao(): TripDao
    abstract fun tripDetailDao(): TripDetailDao
    abstract fun tripPointDao(): TripPointDao
    abstract fun motionSampleDao(): MotionSampleDao
    abstract fun serviceBookDao(): ServiceBookDao

    companion object {
        /**
         * File name under the app's databases directory. Changing it opens a new empty database
         * instead of migrating the existing one.
         */
        private const val NAME = "qikstart.db"

        @Volatile private var instance: QikStartDatabase? = null

        /**
         * v1 → v2: adds the `trip_points` table for per-trip GPS samples. Additive only —
         * no existing table or column is touched.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            // Column types, NOT NULL flags, the foreign key and the index names must equal what
            // Room generates for the trip point entity, or validation after migration rejects the
            // database. IF NOT EXISTS lets the statement pass if the table is already there.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `trip_points` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `tripId` INTEGER NOT NULL,
                        `atEpochMs` INTEGER NOT NULL,
                        `latitude` REAL NOT NULL,
                        `longitude` REAL NOT NULL,
                        `speedMps` REAL NOT NULL,
                        FOREIGN KEY(`tripId`) REFERENCES `trips`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                    """.trimIndent()
                )
                // Index names follow Room's index_<table>_<columns> pattern so they match the
                // expected schema. The composite index lets rows filtered by tripId be read in
                // atEpochMs order.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_trip_points_tripId` ON `trip_points` (`tripId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_trip_points_tripId_atEpochMs` ON `trip_points` (`tripId`, `atEpochMs`)")
            }
        }

        /**
         * v2 → v3: adds the `motion_samples` table — windowed accelerometer/gyro statistics
         * recorded during riding. Additive only, so no existing table or column is touched.
         */
        val MIGRATION_2_3 = object : Migration(2, 3) {
            // Each window row stores min, max and mean for three accelerometer and three gyro
            // axes, plus separate sample counts for each sensor. All of them are NOT NULL, so
            // every window must carry all eighteen values. Samples are deleted with their trip.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `motion_samples` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `tripId` INTEGER NOT NULL,
                        `atEpochMs` INTEGER NOT NULL,
                        `sampleCount` INTEGER NOT NULL,
                        `gyroSampleCount` INTEGER NOT NULL,
                        `accelXMin` REAL NOT NULL, `accelXMax` REAL NOT NULL, `accelXMean` REAL NOT NULL,
                        `accelYMin` REAL NOT NULL, `accelYMax` REAL NOT NULL, `accelYMean` REAL NOT NULL,
                        `accelZMin` REAL NOT NULL, `accelZMax` REAL NOT NULL, `accelZMean` REAL NOT NULL,
                        `gyroXMin` REAL NOT NULL, `gyroXMax` REAL NOT NULL, `gyroXMean` REAL NOT NULL,
                        `gyroYMin` REAL NOT NULL, `gyroYMax` REAL NOT NULL, `gyroYMean` REAL NOT NULL,
                        `gyroZMin` REAL NOT NULL, `gyroZMax` REAL NOT NULL, `gyroZMean` REAL NOT NULL,
                        FOREIGN KEY(`tripId`) REFERENCES `trips`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_motion_samples_tripId` ON `motion_samples` (`tripId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_motion_samples_tripId_atEpochMs` ON `motion_samples` (`tripId`, `atEpochMs`)")
            }
        }

        /**
         * v3 → v4: optionally names the pillion on a trip — nullable, additive only.
         */
        val MIGRATION_3_4 = object : Migration(3, 4) {
            // Existing trips get NULL in pillionName since no default is given. The matching
            // entity field therefore has to be nullable for validation to pass.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `trips` ADD COLUMN `pillionName` TEXT")
            }
        }

        /**
         * v4 → v5: the Service Book (catalogue items, service records, odometer log).
         * Additive — three new tables, no existing schema touched.
         */
        val MIGRATION_4_5 = object : Migration(4, 5) {
            // itemId on service_records is nullable, so a record can exist without a catalogue
            // item. Both records and items cascade away when their vehicle is deleted, and records
            // also go when their item is deleted.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `service_items` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `vehicleId` INTEGER NOT NULL,
                        `name` TEXT NOT NULL,
                        `intervalKm` INTEGER,
                        `intervalDays` INTEGER,
                        `sortOrder` INTEGER NOT NULL,
                        FOREIGN KEY(`vehicleId`) REFERENCES `vehicles`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_service_items_vehicleId` ON `service_items` (`vehicleId`)")
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `service_records` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `vehicleId` INTEGER NOT NULL,
                        `itemId` INTEGER,
                        `atEpochMs` INTEGER NOT NULL,
                        `odometerKm` REAL,
                        `cost` REAL,
                        `note` TEXT,
                        FOREIGN KEY(`vehicleId`) REFERENCES `vehicles`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE,
                        FOREIGN KEY(`itemId`) REFERENCES `service_items`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                    """.trimIndent()
                )
                // Three separate single-column indexes on service_records. Dropping the table in
                // the v7 migration removes them, which is why that migration recreates them under
                // these same names.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_service_records_vehicleId` ON `service_records` (`vehicleId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_service_records_itemId` ON `service_records` (`itemId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_service_records_atEpochMs` ON `service_records` (`atEpochMs`)")
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `odometer_readings` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `vehicleId` INTEGER NOT NULL,
                        `atEpochMs` INTEGER NOT NULL,
                        `readingKm` REAL NOT NULL,
                        FOREIGN KEY(`vehicleId`) REFERENCES `vehicles`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_odometer_readings_vehicleId` ON `odometer_readings` (`vehicleId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_odometer_readings_atEpochMs` ON `odometer_readings` (`atEpochMs`)")
            }
        }

        /** v5 → v6 — additive only: Google arrival estimate and arrival columns on trips. */
        val MIGRATION_5_6 = object : Migration(5, 6) {
            // All five columns are nullable with no default, so every trip stored before v6 reads
            // NULL for each of them.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `trips` ADD COLUMN `googleSec` INTEGER")
                db.execSQL("ALTER TABLE `trips` ADD COLUMN `googleQueriedAt` INTEGER")
                db.execSQL("ALTER TABLE `trips` ADD COLUMN `arrivedAt` INTEGER")
                db.execSQL("ALTER TABLE `trips` ADD COLUMN `destName` TEXT")
                db.execSQL("ALTER TABLE `trips` ADD COLUMN `arrivedElapsedSeconds` INTEGER")
            }
        }

        /**
         * v6 → v7: ServiceSession (groups a visit) + ServiceRecord.sessionId.
         *
         * SQLite can't `ALTER TABLE ... ADD CONSTRAINT`, so adding sessionId's FK/
         * index requires rebuilding service_records in full — done via a
         * staging table + copy + rename.
         */
        val MIGRATION_6_7 = object : Migration(6, 7) {
            // Order matters. service_sessions is created first so the new sessionId foreign key
            // has a target. Then the staging table is built and filled, the old table is dropped,
            // the staging table is renamed, and finally the indexes are rebuilt.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `service_sessions` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `vehicleId` INTEGER NOT NULL,
                        `atEpochMs` INTEGER NOT NULL,
                        `odometerKm` REAL NOT NULL,
                        `garage` TEXT,
                        `cost` REAL,
                        `note` TEXT,
                        `createdAtEpochMs` INTEGER NOT NULL,
                        FOREIGN KEY(`vehicleId`) REFERENCES `vehicles`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_service_sessions_vehicleId` ON `service_sessions` (`vehicleId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_service_sessions_atEpochMs` ON `service_sessions` (`atEpochMs`)")

                // Same columns and foreign keys as the v5 service_records, plus nullable
                // sessionId. Deleting a session deletes its records.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `service_records_new` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `vehicleId` INTEGER NOT NULL,
                        `itemId` INTEGER,
                        `atEpochMs` INTEGER NOT NULL,
                        `odometerKm` REAL,
                        `cost` REAL,
                        `note` TEXT,
                        `sessionId` INTEGER,
                        FOREIGN KEY(`vehicleId`) REFERENCES `vehicles`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE,
                        FOREIGN KEY(`itemId`) REFERENCES `service_items`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE,
                        FOREIGN KEY(`sessionId`) REFERENCES `service_sessions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                    """.trimIndent()
                )
                // Existing rows keep their original ids. sessionId is left out of the column list,
                // so every pre-v7 record ends up with NULL there and belongs to no visit.
                db.execSQL(
                    """
                    INSERT INTO `service_records_new` (`id`, `vehicleId`, `itemId`, `atEpochMs`, `odometerKm`, `cost`, `note`)
                    SELECT `id`, `vehicleId`, `itemId`, `atEpochMs`, `odometerKm`, `cost`, `note` FROM `service_records`
                    """.trimIndent()
                )
                // Dropping the table also drops its indexes. The staging table has none, so all
                // four are created after the rename.
                db.execSQL("DROP TABLE `service_records`")
                // After the rename, the table carries the name that the record entity and every
                // DAO query use.
                db.execSQL("ALTER TABLE `service_records_new` RENAME TO `service_records`")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_service_records_vehicleId` ON `service_records` (`vehicleId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_service_records_itemId` ON `service_records` (`itemId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_service_records_atEpochMs` ON `service_records` (`atEpochMs`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_service_records_sessionId` ON `service_records` (`sessionId`)")
            }
        }

        /**
         * The first unlocked read skips locking once the instance exists. The second check inside
         * the lock stops two threads that both saw null from building two databases.
         * applicationContext keeps the singleton from holding an Activity.
         */
        fun get(context: Context): QikStartDatabase =
            instance ?: synchronized(this) {
                // Leaving a migration out of this list breaks the chain, and a device at that
                // version then fails to open the file.
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    QikStartDatabase::class.java,
                    NAME,
                ).addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7).build().also { instance = it }
            }
    }
}
