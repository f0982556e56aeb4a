/*
 * Application subclass that lazily builds the encrypted Room database with a version 1 to 2
 * migration and exposes the schedule repository. On startup it loads the SQLCipher native library,
 * initialises the cloud API context, records itself for getInstance, and then sets up the reminder
 * channel and requests rescheduling.
 */
package com.velvatro.app

import android.app.Application
import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.velvatro.app.data.cloud.CloudApiContext
import com.velvatro.app.data.db.ClassNoteDatabase
import com.velvatro.app.data.db.EncryptedDatabase
import com.velvatro.app.data.repo.ScheduleRepository
import com.velvatro.app.reminder.CourseReminders

class ClassNoteApp : Application() {

    /** SQLCipher 加密的 Room 数据库，首次访问时创建。 */
    val database: ClassNoteDatabase by lazy {
        Room.databaseBuilder(this, ClassNoteDatabase::class.java, "classnote.db")
            .addMigrations(object : Migration(1, 2) {
                override fun migrate(db: SupportSQLiteDatabase) {
                    // Existing rows get an empty schoolName, so a version-1 database meets the NOT
                    // NULL rule without copying any data.
                    db.execSQL("ALTER TABLE schedule_meta ADD COLUMN schoolName TEXT NOT NULL DEFAULT ''")
                }
            })
            .openHelperFactory(EncryptedDatabase.factory(this))
            .build()
    }

    val repository: ScheduleRepository
        get() = ScheduleRepository.get(this)

    override fun onCreate() {
        super.onCreate()
        // 加载 SQLCipher 原生库，供本地加密 SQLite 使用。
        System.loadLibrary("sqlcipher")
        // 用应用 context 初始化云端接口
        CloudApiContext.init(this)
        // instance is assigned only here, so calling getInstance before onCreate throws
        // UninitializedPropertyAccessException.
        instance = this
        CourseReminders.createChannel(this)
        CourseReminders.requestReschedule(this)
    }

    companion object {
        @Volatile
        private lateinit var instance: ClassNoteApp

        /** 获取 Application 实例（非 null）。 */
        fun getInstance(): ClassNoteApp = instance
    }
}
