/*
 * Saves and loads nap sessions and tested sensor records in a Room SQLite database, as the NapDao
 * implementation. Two insert adapters are built once in init. They turn a NapLog or TestedSensor
 * into a bound INSERT OR REPLACE, which the suspend insert methods run inside write transactions,
 * as the delete methods do with their own statements. Reads prepare a SELECT, find each column by
 * name, rebuild entities row by row and close the statement in finally. getAllNapLogs returns a
 * Flow that reruns its query when nap_logs changes, while the other reads run once. Both
 * directions share one Converters instance for integer lists, and booleans are kept as 0 or 1
 * integers.
 */
package com.example.thrunap.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Every method reaches SQLite through the one RoomDatabase given to the constructor, and the two
 * insert adapters are created once per instance and reused for every insert.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class NapDao_Impl(
  __db: RoomDatabase,
) : NapDao {
  /**
   * Handle passed to performSuspending and createFlow. The class keeps no connection of its own,
   * so each call borrows one from this database for the length of its block.
   */
  private val __db: RoomDatabase

  /**
   * A single instance serves both writing and reading, so a list stored with fromIntList is turned
   * back with toIntList from the same converter.
   */
  private val __converters: Converters = Converters()

  /**
   * Holds the INSERT for nap_logs together with its bind logic, and only insertNapLog uses it.
   */
  private val __insertAdapterOfNapLog: EntityInsertAdapter<NapLog>

  /**
   * Holds the INSERT for tested_sensors together with its bind logic, and only insertTestedSensor
   * uses it.
   */
  private val __insertAdapterOfTestedSensor: EntityInsertAdapter<TestedSensor>
  /**
   * Stores the database and builds both adapters. The adapters touch __converters only when bind
   * runs at insert time, not while they are being built here.
   */
  init {
    this.__db = __db
    // The SQL lists 29 columns, and bind must fill exactly 29 placeholders in that same order.
    this.__insertAdapterOfNapLog = object : EntityInsertAdapter<NapLog>() {
      // The Nth listed column takes parameter N, so the column list and the bind indices must
      // change together. The first placeholder is wrapped in nullif(?, 0), so an id of 0 reaches
      // SQLite as NULL and leaves the key to the database. An id such as 7 goes in unchanged, and
      // OR REPLACE then swaps out a row that clashes on that key instead of failing the insert.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `nap_logs` (`id`,`startTime`,`endTime`,`durationMillis`,`detectedSleepTime`,`averageHeartRate`,`hrvScore`,`hrvChange`,`heartRateSamples`,`rrIntervalSamples`,`notes`,`baselineBpm`,`targetBpm`,`sessionLog`,`sensorInfo`,`settingsSummary`,`systemInfo`,`signalQuality`,`userAccuracy`,`intenseActivity`,`easyWakeUp`,`isEnvironmentPeaceful`,`userFeeling`,`alarmDurationMillis`,`wakeUpTrigger`,`wasDurationAdapted`,`deepSleepMinutes`,`baselineHrv`,`smartWakeupReason`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binds each NapLog property to its 1-based index. A nullable property is bound as SQL NULL
      // when it is null and as its typed value otherwise, so a missing value and 0 or 0.0 stay
      // apart in the table.
      protected override fun bind(statement: SQLiteStatement, entity: NapLog) {
        // The id is always bound as a number, and the nullif in the SQL, not this line, turns 0
        // into NULL.
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.startTime)
        statement.bindLong(3, entity.endTime)
        statement.bindLong(4, entity.durationMillis)
        val _tmpDetectedSleepTime: Long? = entity.detectedSleepTime
        if (_tmpDetectedSleepTime == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpDetectedSleepTime)
        }
        val _tmpAverageHeartRate: Double? = entity.averageHeartRate
        if (_tmpAverageHeartRate == null) {
          statement.bindNull(6)
        } else {
          statement.bindDouble(6, _tmpAverageHeartRate)
        }
        val _tmpHrvScore: Double? = entity.hrvScore
        if (_tmpHrvScore == null) {
          statement.bindNull(7)
        } else {
          statement.bindDouble(7, _tmpHrvScore)
        }
        val _tmpHrvChange: Double? = entity.hrvChange
        if (_tmpHrvChange == null) {
          statement.bindNull(8)
        } else {
          statement.bindDouble(8, _tmpHrvChange)
        }
        // Sample lists are stored as the text the shared converter produces. When the converter
        // returns null the column gets NULL, and the readers below then throw on that row, because
        // the entity field is a non-null list.
        val _tmp: String? = __converters.fromIntList(entity.heartRateSamples)
        if (_tmp == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmp)
        }
        val _tmp_1: String? = __converters.fromIntList(entity.rrIntervalSamples)
        if (_tmp_1 == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmp_1)
        }
        // notes is non-null, so it is bound as text with no null branch, like the five text fields
        // bound right after targetBpm.
        statement.bindText(11, entity.notes)
        val _tmpBaselineBpm: Double? = entity.baselineBpm
        if (_tmpBaselineBpm == null) {
          statement.bindNull(12)
        } else {
          statement.bindDouble(12, _tmpBaselineBpm)
        }
        val _tmpTargetBpm: Int? = entity.targetBpm
        if (_tmpTargetBpm == null) {
          statement.bindNull(13)
        } else {
          // The Int is widened to Long for bindLong. The readers narrow it back with toInt, so a
          // value that began as an Int comes back unchanged.
          statement.bindLong(13, _tmpTargetBpm.toLong())
        }
        statement.bindText(14, entity.sessionLog)
        statement.bindText(15, entity.sensorInfo)
        statement.bindText(16, entity.settingsSummary)
        statement.bindText(17, entity.systemInfo)
        statement.bindText(18, entity.signalQuality)
        val _tmpUserAccuracy: Boolean? = entity.userAccuracy
        // A nullable Boolean keeps three states: true becomes 1, false becomes 0 and null becomes
        // NULL, so an unset answer never reads back as false.
        val _tmp_2: Int? = if (_tmpUserAccuracy == null) null else if (_tmpUserAccuracy) 1 else 0
        if (_tmp_2 == null) {
          statement.bindNull(19)
        } else {
          statement.bindLong(19, _tmp_2.toLong())
        }
        val _tmpIntenseActivity: Boolean? = entity.intenseActivity
        val _tmp_3: Int? = if (_tmpIntenseActivity == null) null else if (_tmpIntenseActivity) 1 else 0
        if (_tmp_3 == null) {
          statement.bindNull(20)
        } else {
          statement.bindLong(20, _tmp_3.toLong())
        }
        val _tmpEasyWakeUp: Boolean? = entity.easyWakeUp
        val _tmp_4: Int? = if (_tmpEasyWakeUp == null) null else if (_tmpEasyWakeUp) 1 else 0
        if (_tmp_4 == null) {
          statement.bindNull(21)
        } else {
          statement.bindLong(21, _tmp_4.toLong())
        }
        val _tmpIsEnvironmentPeaceful: Boolean? = entity.isEnvironmentPeaceful
        val _tmp_5: Int? = if (_tmpIsEnvironmentPeaceful == null) null else if (_tmpIsEnvironmentPeaceful) 1 else 0
        if (_tmp_5 == null) {
          statement.bindNull(22)
        } else {
          statement.bindLong(22, _tmp_5.toLong())
        }
        val _tmpUserFeeling: Int? = entity.userFeeling
        if (_tmpUserFeeling == null) {
          statement.bindNull(23)
        } else {
          statement.bindLong(23, _tmpUserFeeling.toLong())
        }
        val _tmpAlarmDurationMillis: Long? = entity.alarmDurationMillis
        if (_tmpAlarmDurationMillis == null) {
          statement.bindNull(24)
        } else {
          statement.bindLong(24, _tmpAlarmDurationMillis)
        }
        val _tmpWakeUpTrigger: String? = entity.wakeUpTrigger
        if (_tmpWakeUpTrigger == null) {
          statement.bindNull(25)
        } else {
          statement.bindText(25, _tmpWakeUpTrigger)
        }
        // wasDurationAdapted is non-null, so the column always receives 1 or 0 and never NULL.
        val _tmp_6: Int = if (entity.wasDurationAdapted) 1 else 0
        statement.bindLong(26, _tmp_6.toLong())
        val _tmpDeepSleepMinutes: Int? = entity.deepSleepMinutes
        if (_tmpDeepSleepMinutes == null) {
          statement.bindNull(27)
        } else {
          statement.bindLong(27, _tmpDeepSleepMinutes.toLong())
        }
        val _tmpBaselineHrv: Double? = entity.baselineHrv
        if (_tmpBaselineHrv == null) {
          statement.bindNull(28)
        } else {
          statement.bindDouble(28, _tmpBaselineHrv)
        }
        val _tmpSmartWakeupReason: String? = entity.smartWakeupReason
        if (_tmpSmartWakeupReason == null) {
          statement.bindNull(29)
        } else {
          statement.bindText(29, _tmpSmartWakeupReason)
        }
      }
    }
    // Eight columns in the same position rule. There is no nullif here, so every value is bound as
    // given, and OR REPLACE overwrites a row that clashes on a unique key.
    this.__insertAdapterOfTestedSensor = object : EntityInsertAdapter<TestedSensor>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `tested_sensors` (`address`,`name`,`isRrCompatible`,`lastTestedTimestamp`,`manufacturer`,`model`,`firmware`,`batteryLevel`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TestedSensor) {
        statement.bindText(1, entity.address)
        statement.bindText(2, entity.name)
        // isRrCompatible is non-null and is stored as 1 for true and 0 for false.
        val _tmp: Int = if (entity.isRrCompatible) 1 else 0
        statement.bindLong(3, _tmp.toLong())
        statement.bindLong(4, entity.lastTestedTimestamp)
        val _tmpManufacturer: String? = entity.manufacturer
        if (_tmpManufacturer == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpManufacturer)
        }
        val _tmpModel: String? = entity.model
        if (_tmpModel == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpModel)
        }
        val _tmpFirmware: String? = entity.firmware
        if (_tmpFirmware == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpFirmware)
        }
        // A null battery level is stored as NULL rather than 0, so it reads back as null.
        val _tmpBatteryLevel: Int? = entity.batteryLevel
        if (_tmpBatteryLevel == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpBatteryLevel.toLong())
        }
      }
    }
  }

  /**
   * Runs the insert in a write transaction (isReadOnly false, inTransaction true) on a connection
   * Room lends, and suspends the caller until the block finishes. The new row id is not returned.
   */
  public override suspend fun insertNapLog(napLog: NapLog): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfNapLog.insert(_connection, napLog)
  }

  /**
   * Same write-transaction setup as insertNapLog, for one TestedSensor row.
   */
  public override suspend fun insertTestedSensor(sensor: TestedSensor): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTestedSensor.insert(_connection, sensor)
  }

  /**
   * Returns a cold Flow. Each collector runs the SELECT, and Room reruns it and emits a new list
   * whenever nap_logs is reported changed, for example after any insert or delete in this class.
   * Rows come newest startTime first, and an empty table emits an empty list.
   */
  public override fun getAllNapLogs(): Flow<List<NapLog>> {
    val _sql: String = "SELECT * FROM nap_logs ORDER BY startTime DESC"
    // Only nap_logs is watched, so writes to tested_sensors never cause a new emission here.
    return createFlow(__db, false, arrayOf("nap_logs")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name once, before the loop, instead of being assumed
        // from SELECT *. A column missing from the result throws here, before any row is mapped.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStartTime: Int = getColumnIndexOrThrow(_stmt, "startTime")
        val _columnIndexOfEndTime: Int = getColumnIndexOrThrow(_stmt, "endTime")
        val _columnIndexOfDurationMillis: Int = getColumnIndexOrThrow(_stmt, "durationMillis")
        val _columnIndexOfDetectedSleepTime: Int = getColumnIndexOrThrow(_stmt, "detectedSleepTime")
        val _columnIndexOfAverageHeartRate: Int = getColumnIndexOrThrow(_stmt, "averageHeartRate")
        val _columnIndexOfHrvScore: Int = getColumnIndexOrThrow(_stmt, "hrvScore")
        val _columnIndexOfHrvChange: Int = getColumnIndexOrThrow(_stmt, "hrvChange")
        val _columnIndexOfHeartRateSamples: Int = getColumnIndexOrThrow(_stmt, "heartRateSamples")
        val _columnIndexOfRrIntervalSamples: Int = getColumnIndexOrThrow(_stmt, "rrIntervalSamples")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfBaselineBpm: Int = getColumnIndexOrThrow(_stmt, "baselineBpm")
        val _columnIndexOfTargetBpm: Int = getColumnIndexOrThrow(_stmt, "targetBpm")
        val _columnIndexOfSessionLog: Int = getColumnIndexOrThrow(_stmt, "sessionLog")
        val _columnIndexOfSensorInfo: Int = getColumnIndexOrThrow(_stmt, "sensorInfo")
        val _columnIndexOfSettingsSummary: Int = getColumnIndexOrThrow(_stmt, "settingsSummary")
        val _columnIndexOfSystemInfo: Int = getColumnIndexOrThrow(_stmt, "systemInfo")
        val _columnIndexOfSignalQuality: Int = getColumnIndexOrThrow(_stmt, "signalQuality")
        val _columnIndexOfUserAccuracy: Int = getColumnIndexOrThrow(_stmt, "userAccuracy")
        val _columnIndexOfIntenseActivity: Int = getColumnIndexOrThrow(_stmt, "intenseActivity")
        val _columnIndexOfEasyWakeUp: Int = getColumnIndexOrThrow(_stmt, "easyWakeUp")
        val _columnIndexOfIsEnvironmentPeaceful: Int = getColumnIndexOrThrow(_stmt, "isEnvironmentPeaceful")
        val _columnIndexOfUserFeeling: Int = getColumnIndexOrThrow(_stmt, "userFeeling")
        val _columnIndexOfAlarmDurationMillis: Int = getColumnIndexOrThrow(_stmt, "alarmDurationMillis")
        val _columnIndexOfWakeUpTrigger: Int = getColumnIndexOrThrow(_stmt, "wakeUpTrigger")
        val _columnIndexOfWasDurationAdapted: Int = getColumnIndexOrThrow(_stmt, "wasDurationAdapted")
        val _columnIndexOfDeepSleepMinutes: Int = getColumnIndexOrThrow(_stmt, "deepSleepMinutes")
        val _columnIndexOfBaselineHrv: Int = getColumnIndexOrThrow(_stmt, "baselineHrv")
        val _columnIndexOfSmartWakeupReason: Int = getColumnIndexOrThrow(_stmt, "smartWakeupReason")
        // A new list is made for every run of the query, so each emission holds its own list.
        val _result: MutableList<NapLog> = mutableListOf()
        // step() moves to the next row and returns false after the last one, so each row becomes
        // one NapLog in ORDER BY order.
        while (_stmt.step()) {
          val _item: NapLog
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpStartTime: Long
          _tmpStartTime = _stmt.getLong(_columnIndexOfStartTime)
          val _tmpEndTime: Long
          _tmpEndTime = _stmt.getLong(_columnIndexOfEndTime)
          val _tmpDurationMillis: Long
          _tmpDurationMillis = _stmt.getLong(_columnIndexOfDurationMillis)
          // Nullable columns are checked with isNull first, because SQLite reads NULL as 0 through
          // getLong or getDouble, which would lose the difference between unset and zero.
          val _tmpDetectedSleepTime: Long?
          if (_stmt.isNull(_columnIndexOfDetectedSleepTime)) {
            _tmpDetectedSleepTime = null
          } else {
            _tmpDetectedSleepTime = _stmt.getLong(_columnIndexOfDetectedSleepTime)
          }
          val _tmpAverageHeartRate: Double?
          if (_stmt.isNull(_columnIndexOfAverageHeartRate)) {
            _tmpAverageHeartRate = null
          } else {
            _tmpAverageHeartRate = _stmt.getDouble(_columnIndexOfAverageHeartRate)
          }
          val _tmpHrvScore: Double?
          if (_stmt.isNull(_columnIndexOfHrvScore)) {
            _tmpHrvScore = null
          } else {
            _tmpHrvScore = _stmt.getDouble(_columnIndexOfHrvScore)
          }
          val _tmpHrvChange: Double?
          if (_stmt.isNull(_columnIndexOfHrvChange)) {
            _tmpHrvChange = null
          } else {
            _tmpHrvChange = _stmt.getDouble(_columnIndexOfHrvChange)
          }
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfHeartRateSamples)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfHeartRateSamples)
          }
          // toIntList turns the stored text back into a list. If the column is NULL or the
          // converter returns null, error() throws IllegalStateException and the whole query
          // fails, so one such row keeps the list from being emitted.
          val _tmp_1: List<Int> = __converters.toIntList(_tmp) ?: error("Expected NON-NULL 'kotlin.collections.List<kotlin.Int>', but it was NULL.")
          val _tmpHeartRateSamples: List<Int>
          _tmpHeartRateSamples = _tmp_1
          val _tmp_2: String?
          if (_stmt.isNull(_columnIndexOfRrIntervalSamples)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfRrIntervalSamples)
          }
          val _tmp_3: List<Int> = __converters.toIntList(_tmp_2) ?: error("Expected NON-NULL 'kotlin.collections.List<kotlin.Int>', but it was NULL.")
          val _tmpRrIntervalSamples: List<Int>
          _tmpRrIntervalSamples = _tmp_3
          val _tmpNotes: String
          // Read without a null check because the NapLog field is non-null, and the same holds for
          // the five text columns after targetBpm.
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpBaselineBpm: Double?
          if (_stmt.isNull(_columnIndexOfBaselineBpm)) {
            _tmpBaselineBpm = null
          } else {
            _tmpBaselineBpm = _stmt.getDouble(_columnIndexOfBaselineBpm)
          }
          val _tmpTargetBpm: Int?
          if (_stmt.isNull(_columnIndexOfTargetBpm)) {
            _tmpTargetBpm = null
          } else {
            _tmpTargetBpm = _stmt.getLong(_columnIndexOfTargetBpm).toInt()
          }
          val _tmpSessionLog: String
          _tmpSessionLog = _stmt.getText(_columnIndexOfSessionLog)
          val _tmpSensorInfo: String
          _tmpSensorInfo = _stmt.getText(_columnIndexOfSensorInfo)
          val _tmpSettingsSummary: String
          _tmpSettingsSummary = _stmt.getText(_columnIndexOfSettingsSummary)
          val _tmpSystemInfo: String
          _tmpSystemInfo = _stmt.getText(_columnIndexOfSystemInfo)
          val _tmpSignalQuality: String
          _tmpSignalQuality = _stmt.getText(_columnIndexOfSignalQuality)
          val _tmp_4: Int?
          if (_stmt.isNull(_columnIndexOfUserAccuracy)) {
            _tmp_4 = null
          } else {
            _tmp_4 = _stmt.getLong(_columnIndexOfUserAccuracy).toInt()
          }
          val _tmpUserAccuracy: Boolean?
          val _tmp_5: Int? = _tmp_4
          // Turns the stored integer back into Boolean?. NULL gives null, 0 gives false, and any
          // other value, such as 1 or 2, gives true.
          _tmpUserAccuracy = _tmp_5?.let { it != 0 }
          val _tmp_6: Int?
          if (_stmt.isNull(_columnIndexOfIntenseActivity)) {
            _tmp_6 = null
          } else {
            _tmp_6 = _stmt.getLong(_columnIndexOfIntenseActivity).toInt()
          }
          val _tmpIntenseActivity: Boolean?
          val _tmp_7: Int? = _tmp_6
          _tmpIntenseActivity = _tmp_7?.let { it != 0 }
          val _tmp_8: Int?
          if (_stmt.isNull(_columnIndexOfEasyWakeUp)) {
            _tmp_8 = null
          } else {
            _tmp_8 = _stmt.getLong(_columnIndexOfEasyWakeUp).toInt()
          }
          val _tmpEasyWakeUp: Boolean?
          val _tmp_9: Int? = _tmp_8
          _tmpEasyWakeUp = _tmp_9?.let { it != 0 }
          val _tmp_10: Int?
          if (_stmt.isNull(_columnIndexOfIsEnvironmentPeaceful)) {
            _tmp_10 = null
          } else {
            _tmp_10 = _stmt.getLong(_columnIndexOfIsEnvironmentPeaceful).toInt()
          }
          val _tmpIsEnvironmentPeaceful: Boolean?
          val _tmp_11: Int? = _tmp_10
          _tmpIsEnvironmentPeaceful = _tmp_11?.let { it != 0 }
          val _tmpUserFeeling: Int?
          if (_stmt.isNull(_columnIndexOfUserFeeling)) {
            _tmpUserFeeling = null
          } else {
            _tmpUserFeeling = _stmt.getLong(_columnIndexOfUserFeeling).toInt()
          }
          val _tmpAlarmDurationMillis: Long?
          if (_stmt.isNull(_columnIndexOfAlarmDurationMillis)) {
            _tmpAlarmDurationMillis = null
          } else {
            _tmpAlarmDurationMillis = _stmt.getLong(_columnIndexOfAlarmDurationMillis)
          }
          val _tmpWakeUpTrigger: String?
          if (_stmt.isNull(_columnIndexOfWakeUpTrigger)) {
            _tmpWakeUpTrigger = null
          } else {
            _tmpWakeUpTrigger = _stmt.getText(_columnIndexOfWakeUpTrigger)
          }
          val _tmpWasDurationAdapted: Boolean
          val _tmp_12: Int
          // wasDurationAdapted is read without a null check, and any non-zero value counts as
          // true.
          _tmp_12 = _stmt.getLong(_columnIndexOfWasDurationAdapted).toInt()
          _tmpWasDurationAdapted = _tmp_12 != 0
          val _tmpDeepSleepMinutes: Int?
          if (_stmt.isNull(_columnIndexOfDeepSleepMinutes)) {
            _tmpDeepSleepMinutes = null
          } else {
            _tmpDeepSleepMinutes = _stmt.getLong(_columnIndexOfDeepSleepMinutes).toInt()
          }
          val _tmpBaselineHrv: Double?
          if (_stmt.isNull(_columnIndexOfBaselineHrv)) {
            _tmpBaselineHrv = null
          } else {
            _tmpBaselineHrv = _stmt.getDouble(_columnIndexOfBaselineHrv)
          }
          val _tmpSmartWakeupReason: String?
          if (_stmt.isNull(_columnIndexOfSmartWakeupReason)) {
            _tmpSmartWakeupReason = null
          } else {
            _tmpSmartWakeupReason = _stmt.getText(_columnIndexOfSmartWakeupReason)
          }
          // The NapLog is built from positional arguments, so their order must match the
          // constructor. A new field needs this call, both column lists and bind changed together.
          _item = NapLog(_tmpId,_tmpStartTime,_tmpEndTime,_tmpDurationMillis,_tmpDetectedSleepTime,_tmpAverageHeartRate,_tmpHrvScore,_tmpHrvChange,_tmpHeartRateSamples,_tmpRrIntervalSamples,_tmpNotes,_tmpBaselineBpm,_tmpTargetBpm,_tmpSessionLog,_tmpSensorInfo,_tmpSettingsSummary,_tmpSystemInfo,_tmpSignalQuality,_tmpUserAccuracy,_tmpIntenseActivity,_tmpEasyWakeUp,_tmpIsEnvironmentPeaceful,_tmpUserFeeling,_tmpAlarmDurationMillis,_tmpWakeUpTrigger,_tmpWasDurationAdapted,_tmpDeepSleepMinutes,_tmpBaselineHrv,_tmpSmartWakeupReason)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is released even when getColumnIndexOrThrow or error() throws partway
        // through the rows.
        _stmt.close()
      }
    }
  }

  /**
   * A one-shot read with isReadOnly true and no transaction. It returns the NapLog whose id
   * matches, or null when no row does.
   */
  public override suspend fun getNapLogById(id: Long): NapLog? {
    val _sql: String = "SELECT * FROM nap_logs WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The only placeholder is bound at index 1, and _argIndex is not advanced because there is
        // a single argument.
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStartTime: Int = getColumnIndexOrThrow(_stmt, "startTime")
        val _columnIndexOfEndTime: Int = getColumnIndexOrThrow(_stmt, "endTime")
        val _columnIndexOfDurationMillis: Int = getColumnIndexOrThrow(_stmt, "durationMillis")
        val _columnIndexOfDetectedSleepTime: Int = getColumnIndexOrThrow(_stmt, "detectedSleepTime")
        val _columnIndexOfAverageHeartRate: Int = getColumnIndexOrThrow(_stmt, "averageHeartRate")
        val _columnIndexOfHrvScore: Int = getColumnIndexOrThrow(_stmt, "hrvScore")
        val _columnIndexOfHrvChange: Int = getColumnIndexOrThrow(_stmt, "hrvChange")
        val _columnIndexOfHeartRateSamples: Int = getColumnIndexOrThrow(_stmt, "heartRateSamples")
        val _columnIndexOfRrIntervalSamples: Int = getColumnIndexOrThrow(_stmt, "rrIntervalSamples")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfBaselineBpm: Int = getColumnIndexOrThrow(_stmt, "baselineBpm")
        val _columnIndexOfTargetBpm: Int = getColumnIndexOrThrow(_stmt, "targetBpm")
        val _columnIndexOfSessionLog: Int = getColumnIndexOrThrow(_stmt, "sessionLog")
        val _columnIndexOfSensorInfo: Int = getColumnIndexOrThrow(_stmt, "sensorInfo")
        val _columnIndexOfSettingsSummary: Int = getColumnIndexOrThrow(_stmt, "settingsSummary")
        val _columnIndexOfSystemInfo: Int = getColumnIndexOrThrow(_stmt, "systemInfo")
        val _columnIndexOfSignalQuality: Int = getColumnIndexOrThrow(_stmt, "signalQuality")
        val _columnIndexOfUserAccuracy: Int = getColumnIndexOrThrow(_stmt, "userAccuracy")
        val _columnIndexOfIntenseActivity: Int = getColumnIndexOrThrow(_stmt, "intenseActivity")
        val _columnIndexOfEasyWakeUp: Int = getColumnIndexOrThrow(_stmt, "easyWakeUp")
        val _columnIndexOfIsEnvironmentPeaceful: Int = getColumnIndexOrThrow(_stmt, "isEnvironmentPeaceful")
        val _columnIndexOfUserFeeling: Int = getColumnIndexOrThrow(_stmt, "userFeeling")
        val _columnIndexOfAlarmDurationMillis: Int = getColumnIndexOrThrow(_stmt, "alarmDurationMillis")
        val _columnIndexOfWakeUpTrigger: Int = getColumnIndexOrThrow(_stmt, "wakeUpTrigger")
        val _columnIndexOfWasDurationAdapted: Int = getColumnIndexOrThrow(_stmt, "wasDurationAdapted")
        val _columnIndexOfDeepSleepMinutes: Int = getColumnIndexOrThrow(_stmt, "deepSleepMinutes")
        val _columnIndexOfBaselineHrv: Int = getColumnIndexOrThrow(_stmt, "baselineHrv")
        val _columnIndexOfSmartWakeupReason: Int = getColumnIndexOrThrow(_stmt, "smartWakeupReason")
        val _result: NapLog?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpStartTime: Long
          _tmpStartTime = _stmt.getLong(_columnIndexOfStartTime)
          val _tmpEndTime: Long
          _tmpEndTime = _stmt.getLong(_columnIndexOfEndTime)
          val _tmpDurationMillis: Long
          _tmpDurationMillis = _stmt.getLong(_columnIndexOfDurationMillis)
          val _tmpDetectedSleepTime: Long?
          if (_stmt.isNull(_columnIndexOfDetectedSleepTime)) {
            _tmpDetectedSleepTime = null
          } else {
            _tmpDetectedSleepTime = _stmt.getLong(_columnIndexOfDetectedSleepTime)
          }
          val _tmpAverageHeartRate: Double?
          if (_stmt.isNull(_columnIndexOfAverageHeartRate)) {
            _tmpAverageHeartRate = null
          } else {
            _tmpAverageHeartRate = _stmt.getDouble(_columnIndexOfAverageHeartRate)
          }
          val _tmpHrvScore: Double?
          if (_stmt.isNull(_columnIndexOfHrvScore)) {
            _tmpHrvScore = null
          } else {
            _tmpHrvScore = _stmt.getDouble(_columnIndexOfHrvScore)
          }
          val _tmpHrvChange: Double?
          if (_stmt.isNull(_columnIndexOfHrvChange)) {
            _tmpHrvChange = null
          } else {
            _tmpHrvChange = _stmt.getDouble(_columnIndexOfHrvChange)
          }
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfHeartRateSamples)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfHeartRateSamples)
          }
          val _tmp_1: List<Int> = __converters.toIntList(_tmp) ?: error("Expected NON-NULL 'kotlin.collections.List<kotlin.Int>', but it was NULL.")
          val _tmpHeartRateSamples: List<Int>
          _tmpHeartRateSamples = _tmp_1
          val _tmp_2: String?
          if (_stmt.isNull(_columnIndexOfRrIntervalSamples)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfRrIntervalSamples)
          }
          val _tmp_3: List<Int> = __converters.toIntList(_tmp_2) ?: error("Expected NON-NULL 'kotlin.collections.List<kotlin.Int>', but it was NULL.")
          val _tmpRrIntervalSamples: List<Int>
          _tmpRrIntervalSamples = _tmp_3
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpBaselineBpm: Double?
          if (_stmt.isNull(_columnIndexOfBaselineBpm)) {
            _tmpBaselineBpm = null
          } else {
            _tmpBaselineBpm = _stmt.getDouble(_columnIndexOfBaselineBpm)
          }
          val _tmpTargetBpm: Int?
          if (_stmt.isNull(_columnIndexOfTargetBpm)) {
            _tmpTargetBpm = null
          } else {
            _tmpTargetBpm = _stmt.getLong(_columnIndexOfTargetBpm).toInt()
          }
          val _tmpSessionLog: String
          _tmpSessionLog = _stmt.getText(_columnIndexOfSessionLog)
          val _tmpSensorInfo: String
          _tmpSensorInfo = _stmt.getText(_columnIndexOfSensorInfo)
          val _tmpSettingsSummary: String
          _tmpSettingsSummary = _stmt.getText(_columnIndexOfSettingsSummary)
          val _tmpSystemInfo: String
          _tmpSystemInfo = _stmt.getText(_columnIndexOfSystemInfo)
          val _tmpSignalQuality: String
          _tmpSignalQuality = _stmt.getText(_columnIndexOfSignalQuality)
          val _tmp_4: Int?
          if (_stmt.isNull(_columnIndexOfUserAccuracy)) {
            _tmp_4 = null
          } else {
            _tmp_4 = _stmt.getLong(_columnIndexOfUserAccuracy).toInt()
          }
          val _tmpUserAccuracy: Boolean?
          val _tmp_5: Int? = _tmp_4
          _tmpUserAccuracy = _tmp_5?.let { it != 0 }
          val _tmp_6: Int?
          if (_stmt.isNull(_columnIndexOfIntenseActivity)) {
            _tmp_6 = null
          } else {
            _tmp_6 = _stmt.getLong(_columnIndexOfIntenseActivity).toInt()
          }
          val _tmpIntenseActivity: Boolean?
          val _tmp_7: Int? = _tmp_6
          _tmpIntenseActivity = _tmp_7?.let { it != 0 }
          val _tmp_8: Int?
          if (_stmt.isNull(_columnIndexOfEasyWakeUp)) {
            _tmp_8 = null
          } else {
            _tmp_8 = _stmt.getLong(_columnIndexOfEasyWakeUp).toInt()
          }
          val _tmpEasyWakeUp: Boolean?
          val _tmp_9: Int? = _tmp_8
          _tmpEasyWakeUp = _tmp_9?.let { it != 0 }
          val _tmp_10: Int?
          if (_stmt.isNull(_columnIndexOfIsEnvironmentPeaceful)) {
            _tmp_10 = null
          } else {
            _tmp_10 = _stmt.getLong(_columnIndexOfIsEnvironmentPeaceful).toInt()
          }
          val _tmpIsEnvironmentPeaceful: Boolean?
          val _tmp_11: Int? = _tmp_10
          _tmpIsEnvironmentPeaceful = _tmp_11?.let { it != 0 }
          val _tmpUserFeeling: Int?
          if (_stmt.isNull(_columnIndexOfUserFeeling)) {
            _tmpUserFeeling = null
          } else {
            _tmpUserFeeling = _stmt.getLong(_columnIndexOfUserFeeling).toInt()
          }
          val _tmpAlarmDurationMillis: Long?
          if (_stmt.isNull(_columnIndexOfAlarmDurationMillis)) {
            _tmpAlarmDurationMillis = null
          } else {
            _tmpAlarmDurationMillis = _stmt.getLong(_columnIndexOfAlarmDurationMillis)
          }
          val _tmpWakeUpTrigger: String?
          if (_stmt.isNull(_columnIndexOfWakeUpTrigger)) {
            _tmpWakeUpTrigger = null
          } else {
            _tmpWakeUpTrigger = _stmt.getText(_columnIndexOfWakeUpTrigger)
          }
          val _tmpWasDurationAdapted: Boolean
          val _tmp_12: Int
          _tmp_12 = _stmt.getLong(_columnIndexOfWasDurationAdapted).toInt()
          _tmpWasDurationAdapted = _tmp_12 != 0
          val _tmpDeepSleepMinutes: Int?
          if (_stmt.isNull(_columnIndexOfDeepSleepMinutes)) {
            _tmpDeepSleepMinutes = null
          } else {
            _tmpDeepSleepMinutes = _stmt.getLong(_columnIndexOfDeepSleepMinutes).toInt()
          }
          val _tmpBaselineHrv: Double?
          if (_stmt.isNull(_columnIndexOfBaselineHrv)) {
            _tmpBaselineHrv = null
          } else {
            _tmpBaselineHrv = _stmt.getDouble(_columnIndexOfBaselineHrv)
          }
          val _tmpSmartWakeupReason: String?
          if (_stmt.isNull(_columnIndexOfSmartWakeupReason)) {
            _tmpSmartWakeupReason = null
          } else {
            _tmpSmartWakeupReason = _stmt.getText(_columnIndexOfSmartWakeupReason)
          }
          _result = NapLog(_tmpId,_tmpStartTime,_tmpEndTime,_tmpDurationMillis,_tmpDetectedSleepTime,_tmpAverageHeartRate,_tmpHrvScore,_tmpHrvChange,_tmpHeartRateSamples,_tmpRrIntervalSamples,_tmpNotes,_tmpBaselineBpm,_tmpTargetBpm,_tmpSessionLog,_tmpSensorInfo,_tmpSettingsSummary,_tmpSystemInfo,_tmpSignalQuality,_tmpUserAccuracy,_tmpIntenseActivity,_tmpEasyWakeUp,_tmpIsEnvironmentPeaceful,_tmpUserFeeling,_tmpAlarmDurationMillis,_tmpWakeUpTrigger,_tmpWasDurationAdapted,_tmpDeepSleepMinutes,_tmpBaselineHrv,_tmpSmartWakeupReason)
        } else {
          // With no row, for example for an id already deleted, the method returns null instead of
          // throwing.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A one-shot read of every tested_sensors row, latest lastTestedTimestamp first. Unlike
   * getAllNapLogs it does not watch for later writes, so callers must call it again to see new
   * inserts.
   */
  public override suspend fun getAllTestedSensors(): List<TestedSensor> {
    val _sql: String = "SELECT * FROM tested_sensors ORDER BY lastTestedTimestamp DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfIsRrCompatible: Int = getColumnIndexOrThrow(_stmt, "isRrCompatible")
        val _columnIndexOfLastTestedTimestamp: Int = getColumnIndexOrThrow(_stmt,
            "lastTestedTimestamp")
        val _columnIndexOfManufacturer: Int = getColumnIndexOrThrow(_stmt, "manufacturer")
        val _columnIndexOfModel: Int = getColumnIndexOrThrow(_stmt, "model")
        val _columnIndexOfFirmware: Int = getColumnIndexOrThrow(_stmt, "firmware")
        val _columnIndexOfBatteryLevel: Int = getColumnIndexOrThrow(_stmt, "batteryLevel")
        val _result: MutableList<TestedSensor> = mutableListOf()
        while (_stmt.step()) {
          val _item: TestedSensor
          val _tmpAddress: String
          _tmpAddress = _stmt.getText(_columnIndexOfAddress)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpIsRrCompatible: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsRrCompatible).toInt()
          // Any non-zero stored value reads back as true.
          _tmpIsRrCompatible = _tmp != 0
          val _tmpLastTestedTimestamp: Long
          _tmpLastTestedTimestamp = _stmt.getLong(_columnIndexOfLastTestedTimestamp)
          val _tmpManufacturer: String?
          if (_stmt.isNull(_columnIndexOfManufacturer)) {
            _tmpManufacturer = null
          } else {
            _tmpManufacturer = _stmt.getText(_columnIndexOfManufacturer)
          }
          val _tmpModel: String?
          if (_stmt.isNull(_columnIndexOfModel)) {
            _tmpModel = null
          } else {
            _tmpModel = _stmt.getText(_columnIndexOfModel)
          }
          val _tmpFirmware: String?
          if (_stmt.isNull(_columnIndexOfFirmware)) {
            _tmpFirmware = null
          } else {
            _tmpFirmware = _stmt.getText(_columnIndexOfFirmware)
          }
          // A NULL battery level reads back as null, not 0, matching how bind stored it.
          val _tmpBatteryLevel: Int?
          if (_stmt.isNull(_columnIndexOfBatteryLevel)) {
            _tmpBatteryLevel = null
          } else {
            _tmpBatteryLevel = _stmt.getLong(_columnIndexOfBatteryLevel).toInt()
          }
          // Positional arguments must follow the TestedSensor constructor order, which is also the
          // order bind uses for the INSERT columns.
          _item = TestedSensor(_tmpAddress,_tmpName,_tmpIsRrCompatible,_tmpLastTestedTimestamp,_tmpManufacturer,_tmpModel,_tmpFirmware,_tmpBatteryLevel)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the row with this id inside a write transaction. When no row matches, the statement
   * still completes and nothing changes, with no error.
   */
  public override suspend fun deleteNapLogById(id: Long) {
    val _sql: String = "DELETE FROM nap_logs WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        // A DELETE yields no rows, so the return value of step is ignored, and the call itself is
        // what runs the statement.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every nap_logs row in one statement inside a write transaction and leaves
   * tested_sensors untouched. Collectors of getAllNapLogs then receive an empty list.
   */
  public override suspend fun deleteAll() {
    val _sql: String = "DELETE FROM nap_logs"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The SQL is built before the database is entered, because the placeholder count depends on
   * ids.size. For ids [3, 8, 8], appendPlaceholders writes three marks, giving DELETE FROM
   * nap_logs WHERE id IN (?,?,?), and the repeated 8 is harmless. An empty list leaves the
   * parentheses empty, which SQLite evaluates as matching no row.
   */
  public override suspend fun deleteNapLogsByIds(ids: List<Long>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM nap_logs WHERE id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binds each id at the next index, starting from 1, so the number of bound values always
        // equals the number of placeholders built above.
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        // One step runs the whole delete inside the transaction, so all of the listed rows are
        // removed together or none are.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Reports that the database need not supply any type converter, because the Converters
     * instance is constructed directly in the field above.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
