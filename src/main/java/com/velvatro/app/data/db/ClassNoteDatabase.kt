/*
 * The app's Room database (classnote.db): courses, notes and the one schedule_meta row.
 * ScheduleMetaDao_Impl is the committed implementation of ScheduleMetaDao, handed out here.
 */
package com.velvatro.app.data.db

import androidx.room.Dao
import androidx.room.Database
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.RoomDatabase
import androidx.room.Update
import com.velvatro.app.data.model.CourseEntity
import com.velvatro.app.data.model.NoteEntity
import com.velvatro.app.data.model.ScheduleMetaEntity
import kotlinx.coroutines.flow.Flow

@Database(entities = [CourseEntity::class, NoteEntity::class, ScheduleMetaEntity::class], version = 2, exportSchema = false)
abstract class ClassNoteDatabase : RoomDatabase() {
    abstract fun courseDao(): CourseDao
    abstract fun noteDao(): NoteDao
    fun scheduleMetaDao(): ScheduleMetaDao = metaDao

    private val metaDao by lazy { ScheduleMetaDao_Impl(this) }
}

interface ScheduleMetaDao {
    suspend fun upsert(meta: ScheduleMetaEntity)
    suspend fun clearAll()
    fun observe(): Flow<ScheduleMetaEntity?>
    suspend fun get(): ScheduleMetaEntity?
}

@Dao
interface CourseDao {
    @Query("SELECT * FROM courses ORDER BY dayOfWeek, startPeriod, sortKey, id")
    fun observeAll(): Flow<List<CourseEntity>>

    @Query("SELECT * FROM courses WHERE enabled = 1 ORDER BY dayOfWeek, startPeriod, sortKey, id")
    fun observeEnabled(): Flow<List<CourseEntity>>

    @Query("SELECT * FROM courses WHERE id = :id")
    suspend fun getById(id: Long): CourseEntity?

    @Query("SELECT * FROM courses ORDER BY dayOfWeek, startPeriod, sortKey, id")
    suspend fun getAll(): List<CourseEntity>

    @Query("SELECT * FROM courses ORDER BY dayOfWeek, startPeriod, sortKey, id")
    suspend fun getAllOnce(): List<CourseEntity>

    @Query("SELECT * FROM courses WHERE enabled = 1 ORDER BY dayOfWeek, startPeriod, sortKey, id")
    suspend fun getEnabled(): List<CourseEntity>

    @Query("SELECT * FROM courses WHERE dayOfWeek = :day ORDER BY startPeriod, sortKey, id")
    suspend fun getByDay(day: Int): List<CourseEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(course: CourseEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(courses: List<CourseEntity>)

    @Update
    suspend fun update(course: CourseEntity)

    @Query("DELETE FROM courses WHERE id = :id")
    suspend fun deleteById(id: Long)

    @Query("UPDATE courses SET enabled = :enabled, updatedAt = :now WHERE id = :id")
    suspend fun setEnabled(id: Long, enabled: Boolean, now: Long = System.currentTimeMillis())

    @Query("UPDATE courses SET colorArgb = :color, updatedAt = :now WHERE id = :id")
    suspend fun updateColor(id: Long, color: Int, now: Long = System.currentTimeMillis())

    @Query("DELETE FROM courses")
    suspend fun deleteAll()

    @Query("DELETE FROM courses")
    suspend fun clearAll()
}

@Dao
interface NoteDao {
    @Query("SELECT * FROM notes ORDER BY updatedAt DESC")
    fun observeAll(): Flow<List<NoteEntity>>

    @Query("SELECT * FROM notes WHERE courseId = :courseId ORDER BY updatedAt DESC")
    fun observeByCourse(courseId: Long): Flow<List<NoteEntity>>

    @Query("SELECT * FROM notes ORDER BY updatedAt DESC")
    suspend fun getAll(): List<NoteEntity>

    @Query("SELECT * FROM notes WHERE id = :id")
    suspend fun getById(id: Long): NoteEntity?

    @Query("SELECT * FROM notes WHERE courseId = :courseId ORDER BY updatedAt DESC")
    suspend fun getByCourse(courseId: Long): List<NoteEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(note: NoteEntity): Long

    @Query("DELETE FROM notes WHERE id = :id")
    suspend fun deleteById(id: Long)

    @Query("DELETE FROM notes WHERE courseId = :courseId")
    suspend fun deleteByCourse(courseId: Long)

    @Query("DELETE FROM notes")
    suspend fun clearAll()
}
