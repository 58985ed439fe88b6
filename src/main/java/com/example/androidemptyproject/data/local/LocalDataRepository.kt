/*
 * Keeps plants, care logs and diaries in one SQLite database and exposes them as suspend queries
 * and as change-driven Flows. Every write goes through write(), which runs the statement on
 * Dispatchers.IO and then increments the shared changes counter. Every observe() flow maps that
 * counter to a fresh query, so an insert from one page re-runs the queries that every other page
 * is observing. All instances share one Helper per application context, held in the companion.
 */
package com.example.androidemptyproject.data.local

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.example.androidemptyproject.util.CareScheduleHelper
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * 本地数据仓库：植物、养护记录与日记存于同一个 SQLite 库。
 *
 * 每个页面各自创建实例；任何实例的写入都会让所有 observe 流重新发射。
 */
class LocalDataRepository(context: Context) {

    /**
     * The application context is used so that every Activity that builds a repository hits the
     * same helper cache key.
     */
    private val db: SQLiteDatabase = helperFor(context.applicationContext).writableDatabase

    /**
     * Ordered as in queryPlants: pinned plants first, then by ascending id.
     */
    suspend fun allPlants(): List<PlantEntity> = io { queryPlants() }

    /**
     * Emits once for the counter's current value, because a StateFlow replays it to new
     * collectors, and again after each write; each emission re-reads the whole table.
     */
    fun observePlants(): Flow<List<PlantEntity>> = observe { queryPlants() }

    /**
     * count yields 0 if the cursor has no row.
     */
    fun observePlantCount(): Flow<Int> = observe { count("SELECT COUNT(*) FROM plants") }

    /** 本月 1 日零点以来的养护记录数。 */
    fun observeMonthCareCount(): Flow<Int> = observe {
        // The month start is recomputed on every emission. A flow left open across a month
        // boundary therefore switches to the new month at the next write.
        val month = Calendar.getInstance().apply {
            timeInMillis = CareScheduleHelper.startOfDay()
            set(Calendar.DAY_OF_MONTH, 1)
        }
        // The timestamp is bound as a string, because count converts every argument with toString.
        count("SELECT COUNT(*) FROM care_logs WHERE created_at >= ?", month.timeInMillis)
    }

    /**
     * Returns null when no row has that id, for example -1.
     */
    suspend fun getPlant(id: Long): PlantEntity? =
        io { queryPlants("WHERE id = ?", id.toString()).firstOrNull() }

    /**
     * id is left out so AUTOINCREMENT assigns it, and the returned Long is the new row id.
     * Booleans are stored as integers and read back with getInt(...) != 0.
     */
    suspend fun addPlant(plant: PlantEntity): Long = write {
        db.insert("plants", null, ContentValues().apply {
            put("name", plant.name)
            put("status", plant.status)
            put("cover_uri", plant.coverUri)
            put("note", plant.note)
            put("tags", plant.tags)
            put("pinned", plant.pinned)
            put("added_at", plant.addedAt)
            put("created_at", plant.createdAt)
            put("last_care_at", plant.lastCareAt)
            put("want_to_grow", plant.wantToGrow)
            put("source", plant.source)
            put("water_interval_days", plant.waterIntervalDays)
        })
    }

    /**
     * Returns the number of rows changed, 0 for an unknown id. It still counts as a write, so it
     * still triggers every observe query.
     */
    suspend fun updatePlantStatus(id: Long, status: String) = write {
        db.update("plants", ContentValues().apply { put("status", status) }, "id = ?", arrayOf(id.toString()))
    }

    /** [start, end) 之间的养护记录，按时间先后。 */
    suspend fun careLogsBetween(start: Long, end: Long): List<CareLogEntity> = io {
        // Logs are sorted by time, then by id, so logs sharing a millisecond keep their insertion
        // order.
        db.rawQuery(
            "SELECT id, plant_id, type, created_at FROM care_logs WHERE created_at >= ? AND created_at < ? ORDER BY created_at, id",
            arrayOf(start.toString(), end.toString())
        ).use { c -> c.rows { CareLogEntity(getLong(0), getLong(1), getString(2), getLong(3)) } }
    }

    /** 记一条养护，并把该植物的 lastCareAt 移到这条记录的时间。 */
    suspend fun addCareLog(log: CareLogEntity): Long = write {
        // Both statements run inside one write(), so observers see the new lastCareAt and the new
        // log after a single counter bump. The returned value is the id from the insert, not the
        // update count.
        db.update("plants", ContentValues().apply { put("last_care_at", log.createdAt) }, "id = ?", arrayOf(log.plantId.toString()))
        db.insert("care_logs", null, ContentValues().apply {
            put("plant_id", log.plantId)
            put("type", log.type)
            put("created_at", log.createdAt)
        })
    }

    /**
     * Returns the new diary row id and refreshes the observed diary list.
     */
    suspend fun addDiary(diary: DiaryEntity): Long = write {
        db.insert("diaries", null, ContentValues().apply {
            put("title", diary.title)
            put("content", diary.content)
            put("image_uri", diary.imageUri)
            put("plant_status", diary.plantStatus)
            put("created_at", diary.createdAt)
        })
    }

    /**
     * Returns null when no diary has that id.
     */
    suspend fun getDiary(id: Long): DiaryEntity? = io { queryDiaries("WHERE id = ?", id.toString()).firstOrNull() }

    /** 最新的在前。 */
    fun observeDiaries(): Flow<List<DiaryEntity>> = observe { queryDiaries("") }

    /**
     * where is pasted into the SQL text, while values go through bound args. Callers pass only
     * fixed clauses such as "WHERE id = ?" or nothing.
     */
    private fun queryPlants(where: String = "", vararg args: String): List<PlantEntity> =
        db.rawQuery(
            "SELECT id, name, status, cover_uri, note, tags, pinned, added_at, created_at, last_care_at, " +
                "want_to_grow, source, water_interval_days FROM plants $where ORDER BY pinned DESC, id",
            args
        ).use { c ->
            c.rows {
                // Column indexes must stay in step with the SELECT list order. getString returns
                // null for the nullable cover_uri and note columns.
                PlantEntity(
                    id = getLong(0), name = getString(1), status = getString(2), coverUri = getString(3),
                    note = getString(4), tags = getString(5), pinned = getInt(6) != 0, addedAt = getLong(7),
                    createdAt = getLong(8), lastCareAt = getLong(9), wantToGrow = getInt(10) != 0,
                    source = getString(11), waterIntervalDays = getInt(12)
                )
            }
        }

    /**
     * id DESC breaks ties, so two diaries created in the same millisecond show the later insert
     * first.
     */
    private fun queryDiaries(where: String, vararg args: String): List<DiaryEntity> =
        db.rawQuery(
            "SELECT id, title, content, image_uri, plant_status, created_at FROM diaries $where ORDER BY created_at DESC, id DESC",
            args
        ).use { c -> c.rows { DiaryEntity(getLong(0), getString(1), getString(2), getString(3), getString(4), getLong(5)) } }

    /**
     * rawQuery binds strings, so every argument is converted first; for example, a Long timestamp
     * becomes its decimal text.
     */
    private fun count(sql: String, vararg args: Any): Int =
        db.rawQuery(sql, args.map { it.toString() }.toTypedArray()).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }

    /**
     * The list is presized to the cursor's row count. moveToNext starts before the first row, so
     * each row is read exactly once.
     */
    private fun <T> Cursor.rows(read: Cursor.() -> T): List<T> {
        val out = ArrayList<T>(count)
        while (moveToNext()) out += read()
        return out
    }

    /**
     * flowOn runs both the counter collection and the query on IO, and collectors on Main receive
     * only the results.
     */
    private fun <T> observe(query: () -> T): Flow<T> = changes.map { query() }.flowOn(Dispatchers.IO)

    private suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) { block() }

    /**
     * The counter is incremented only after the block returns. A thrown exception skips the bump,
     * and a count going from 4 to 5 re-runs every observe flow.
     */
    private suspend fun <T> write(block: () -> T): T = io(block).also { changes.update { it + 1 } }

    /**
     * The schema version is 1; onCreate runs only when the database file does not exist yet.
     */
    private class Helper(context: Context) : SQLiteOpenHelper(context, "garden.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE plants (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, status TEXT NOT NULL, " +
                    "cover_uri TEXT, note TEXT, tags TEXT NOT NULL, pinned INTEGER NOT NULL, added_at INTEGER NOT NULL, " +
                    "created_at INTEGER NOT NULL, last_care_at INTEGER NOT NULL, want_to_grow INTEGER NOT NULL, " +
                    "source TEXT NOT NULL, water_interval_days INTEGER NOT NULL)"
            )
            // plant_id is a plain integer column with no constraint tying it to plants.
            db.execSQL("CREATE TABLE care_logs (id INTEGER PRIMARY KEY AUTOINCREMENT, plant_id INTEGER NOT NULL, type TEXT NOT NULL, created_at INTEGER NOT NULL)")
            db.execSQL("CREATE TABLE diaries (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT NOT NULL, content TEXT NOT NULL, image_uri TEXT, plant_status TEXT, created_at INTEGER NOT NULL)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }

    /**
     * The state here is shared by every LocalDataRepository instance in the process.
     */
    private companion object {
        /** 写入计数：每次写入加一，所有实例的 observe 流随之重查。 */
        val changes = MutableStateFlow(0)
        /**
         * Remembers which context the cached Helper was built for. A different context object
         * builds a new Helper and replaces the cache.
         */
        private var helper: Pair<Context, Helper>? = null

        /**
         * Synchronized so that instances created on different threads do not each build a Helper
         * at the same moment.
         */
        @Synchronized
        fun helperFor(app: Context): Helper =
            helper?.takeIf { it.first === app }?.second ?: Helper(app).also { helper = app to it }
    }
}
