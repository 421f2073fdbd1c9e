/*
 * Implements AppDatabase's schema handling for Room: it creates and drops the nap_logs and
 * tested_sensors tables, checks on open that the columns on disk match the expected layout, and
 * registers both tables with an invalidation tracker so observing queries see changes. Room calls
 * createOpenDelegate when it opens the database. The delegate's create, migrate and validate hooks
 * then run against the raw connection before any DAO is used. The NapDao implementation is built
 * lazily and shared for the life of this database object.
 */
package com.example.thrunap.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION"])
internal class AppDatabase_Impl : AppDatabase() {
  /**
   * Created on the first napDao() call and reused after that; Kotlin's default lazy is
   * synchronized, so concurrent first calls still produce a single NapDao_Impl.
   */
  private val _napDao: Lazy<NapDao> = lazy {
    NapDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 13 matches the @Database version on AppDatabase. createAllTables writes the first
    // hash string into room_master_table, so the stored value can be compared with this one on
    // later opens.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(13, "d48412a908ce3792ab4e1379e8f1d642", "ef33311f974fc8444316dd791f221015") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // IF NOT EXISTS makes the statement harmless when the table already exists. AUTOINCREMENT
        // stops SQLite from reusing the ids of deleted nap logs. Columns without NOT NULL, such as
        // detectedSleepTime, accept null.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `nap_logs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `startTime` INTEGER NOT NULL, `endTime` INTEGER NOT NULL, `durationMillis` INTEGER NOT NULL, `detectedSleepTime` INTEGER, `averageHeartRate` REAL, `hrvScore` REAL, `hrvChange` REAL, `heartRateSamples` TEXT NOT NULL, `rrIntervalSamples` TEXT NOT NULL, `notes` TEXT NOT NULL, `baselineBpm` REAL, `targetBpm` INTEGER, `sessionLog` TEXT NOT NULL, `sensorInfo` TEXT NOT NULL, `settingsSummary` TEXT NOT NULL, `systemInfo` TEXT NOT NULL, `signalQuality` TEXT NOT NULL, `userAccuracy` INTEGER, `intenseActivity` INTEGER, `easyWakeUp` INTEGER, `isEnvironmentPeaceful` INTEGER, `userFeeling` INTEGER, `alarmDurationMillis` INTEGER, `wakeUpTrigger` TEXT, `wasDurationAdapted` INTEGER NOT NULL, `deepSleepMinutes` INTEGER, `baselineHrv` REAL, `smartWakeupReason` TEXT)")
        // address is the primary key, so insertTestedSensor with REPLACE overwrites the earlier
        // row for the same sensor address instead of adding a second row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `tested_sensors` (`address` TEXT NOT NULL, `name` TEXT NOT NULL, `isRrCompatible` INTEGER NOT NULL, `lastTestedTimestamp` INTEGER NOT NULL, `manufacturer` TEXT, `model` TEXT, `firmware` TEXT, `batteryLevel` INTEGER, PRIMARY KEY(`address`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // The row id is fixed, so INSERT OR REPLACE keeps a single identity row, and that row
        // holds the same hash passed to the delegate above.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd48412a908ce3792ab4e1379e8f1d642')")
      }

      // Removes only the two entity tables and leaves room_master_table; createAllTables rewrites
      // its row when the tables are rebuilt, as happens under the destructive fallback set in
      // AppDatabase.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `nap_logs`")
        connection.execSQL("DROP TABLE IF EXISTS `tested_sensors`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Starts change tracking on this connection; without it, the Flow from getAllNapLogs would
        // not emit again after inserts or deletes.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Clears any full-text-search sync triggers before migrations run; neither table here is a
        // full-text table.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Each expected column is described by its name, SQL type, whether it is NOT NULL, its
      // position in the primary key (0 when it is not part of the key) and no default value. This
      // must agree with the CREATE statements in createAllTables, or validation reports a
      // mismatch.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsNapLogs: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // id is the only key column of nap_logs, at position 1.
        _columnsNapLogs.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNapLogs.put("startTime", TableInfo.Column("startTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNapLogs.put("endTime", TableInfo.Column("endTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNapLogs.put("durationMillis", TableInfo.Column("durationMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // false here matches the missing NOT NULL on detectedSleepTime in the CREATE statement.
        _columnsNapLogs.put("detectedSleepTime", TableInfo.Column("detectedSleepTime", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNapLogs.put("averageHeartRate", TableInfo.Column("averageHeartRate", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNapLogs.put("hrvScore", TableInfo.Column("hrvScore", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNapLogs.put("hrvChange", TableInfo.Column("hrvChange", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNapLogs.put("heartRateSamples", TableInfo.Column("heartRateSamples", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNapLogs.put("rrIntervalSamples", TableInfo.Column("rrIntervalSamples", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNapLogs.put("notes", TableInfo.Column("notes", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNapLogs.put("baselineBpm", TableInfo.Column("baselineBpm", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNapLogs.put("targetBpm", TableInfo.Column("targetBpm", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNapLogs.put("sessionLog", TableInfo.Column("sessionLog", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNapLogs.put("sensorInfo", TableInfo.Column("sensorInfo", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNapLogs.put("settingsSummary", TableInfo.Column("settingsSummary", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNapLogs.put("systemInfo", TableInfo.Column("systemInfo", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNapLogs.put("signalQuality", TableInfo.Column("signalQuality", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNapLogs.put("userAccuracy", TableInfo.Column("userAccuracy", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNapLogs.put("intenseActivity", TableInfo.Column("intenseActivity", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNapLogs.put("easyWakeUp", TableInfo.Column("easyWakeUp", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNapLogs.put("isEnvironmentPeaceful", TableInfo.Column("isEnvironmentPeaceful", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNapLogs.put("userFeeling", TableInfo.Column("userFeeling", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNapLogs.put("alarmDurationMillis", TableInfo.Column("alarmDurationMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNapLogs.put("wakeUpTrigger", TableInfo.Column("wakeUpTrigger", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNapLogs.put("wasDurationAdapted", TableInfo.Column("wasDurationAdapted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNapLogs.put("deepSleepMinutes", TableInfo.Column("deepSleepMinutes", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNapLogs.put("baselineHrv", TableInfo.Column("baselineHrv", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNapLogs.put("smartWakeupReason", TableInfo.Column("smartWakeupReason", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysNapLogs: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesNapLogs: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoNapLogs: TableInfo = TableInfo("nap_logs", _columnsNapLogs, _foreignKeysNapLogs, _indicesNapLogs)
        // Reads the columns, foreign keys and indices that SQLite reports for nap_logs so they can
        // be compared with the expected layout.
        val _existingNapLogs: TableInfo = read(connection, "nap_logs")
        // On a mismatch, validation stops here, so a broken nap_logs hides any problem in
        // tested_sensors; the message prints both layouts side by side.
        if (!_infoNapLogs.equals(_existingNapLogs)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |nap_logs(com.example.thrunap.data.local.NapLog).
              | Expected:
              |""".trimMargin() + _infoNapLogs + """
              |
              | Found:
              |""".trimMargin() + _existingNapLogs)
        }
        // Same check for tested_sensors, where the text column address is primary key position 1.
        val _columnsTestedSensors: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTestedSensors.put("address", TableInfo.Column("address", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTestedSensors.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTestedSensors.put("isRrCompatible", TableInfo.Column("isRrCompatible", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTestedSensors.put("lastTestedTimestamp", TableInfo.Column("lastTestedTimestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTestedSensors.put("manufacturer", TableInfo.Column("manufacturer", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTestedSensors.put("model", TableInfo.Column("model", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTestedSensors.put("firmware", TableInfo.Column("firmware", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTestedSensors.put("batteryLevel", TableInfo.Column("batteryLevel", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTestedSensors: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTestedSensors: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTestedSensors: TableInfo = TableInfo("tested_sensors", _columnsTestedSensors, _foreignKeysTestedSensors, _indicesTestedSensors)
        val _existingTestedSensors: TableInfo = read(connection, "tested_sensors")
        if (!_infoTestedSensors.equals(_existingTestedSensors)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |tested_sensors(com.example.thrunap.data.local.TestedSensor).
              | Expected:
              |""".trimMargin() + _infoTestedSensors + """
              |
              | Found:
              |""".trimMargin() + _existingTestedSensors)
        }
        // Reached only when both tables match.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // The shadow-table and view maps are empty, so only writes to these two named tables
    // invalidate observers.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "nap_logs", "tested_sensors")
  }

  public override fun clearAllTables() {
    // Deletes every row from both tables but keeps the tables themselves; false says there are no
    // foreign keys to handle, which matches the empty foreign-key sets above.
    super.performClear(false, "nap_logs", "tested_sensors")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Registers the converter classes that NapDao_Impl reports as needed for NapDao, so Room can
    // check that matching converter instances are available.
    _typeConvertersMap.put(NapDao::class, NapDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * There are no auto-migration specs or automatic migrations, and AppDatabase adds no manual
   * ones. A version change therefore falls back to dropping and recreating both tables, which
   * loses stored naps and sensors.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun napDao(): NapDao = _napDao.value
}
