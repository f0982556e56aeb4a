/*
 * Stores and reads a single schedule metadata row in the schedule_meta table through Room. The
 * writes, upsert and clearAll, are suspending calls that run inside a write transaction through
 * CoroutinesRoom.execute. The reads, get and observe, both fetch the row whose id is 1 and map it
 * to a ScheduleMetaEntity, or to null when that row is absent. observe re-runs its query whenever
 * Room reports a change to schedule_meta, so every upsert or clearAll pushes a fresh value to its
 * collectors. The insertion adapter and the shared delete statement are built once in the
 * constructor and reused by every call.
 */
package com.velvatro.app.data.db;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.velvatro.app.data.model.ScheduleMetaEntity;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ScheduleMetaDao_Impl implements ScheduleMetaDao {
  // The database that every call runs against; it supplies the transactions, the queries and the
  // table-change tracking that observe relies on.
  private final RoomDatabase db;

  // Turns a ScheduleMetaEntity into the INSERT statement below. It is created once and reused by
  // each upsert.
  private final EntityInsertionAdapter<ScheduleMetaEntity> __insertionAdapterOfScheduleMetaEntity;

  // Holds one compiled DELETE statement. clearAll borrows it with acquire and must hand it back
  // with release.
  private final SharedSQLiteStatement __preparedStmtOfClearAll;

  public ScheduleMetaDao_Impl(@NonNull final RoomDatabase __db) {
    this.db = __db;
    this.__insertionAdapterOfScheduleMetaEntity = new EntityInsertionAdapter<ScheduleMetaEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE makes SQLite delete a row that conflicts on a unique constraint before
        // inserting. Saving the metadata a second time therefore overwrites the old row instead of
        // failing.
        return "INSERT OR REPLACE INTO `schedule_meta` (`id`,`semester`,`className`,`major`,`startDate`,`endDate`,`totalWeeks`,`otherCourses`,`sourceFormat`,`currentWeekOverride`,`updatedAt`,`schoolName`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ScheduleMetaEntity entity) {
        // Bind positions start at 1 and must follow the column list in the query above. For
        // example, position 10 is currentWeekOverride and position 12 is schoolName, so reordering
        // either list without the other stores values in the wrong columns.
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getSemester());
        statement.bindString(3, entity.getClassName());
        statement.bindString(4, entity.getMajor());
        statement.bindString(5, entity.getStartDate());
        statement.bindString(6, entity.getEndDate());
        statement.bindLong(7, entity.getTotalWeeks());
        statement.bindString(8, entity.getOtherCourses());
        statement.bindString(9, entity.getSourceFormat());
        // currentWeekOverride is the only nullable field here. A null is bound as SQL NULL, and
        // the readers check isNull to turn it back into null rather than 0.
        if (entity.getCurrentWeekOverride() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getCurrentWeekOverride());
        }
        statement.bindLong(11, entity.getUpdatedAt());
        statement.bindString(12, entity.getSchoolName());
      }
    };
    // The shared statement that clearAll runs.
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM schedule_meta";
        return _query;
      }
    };
  }

  @Override
  public Object upsert(final ScheduleMetaEntity meta, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The transaction is committed only if setTransactionSuccessful is reached. If insert
        // throws, endTransaction in the finally block rolls the write back.
        db.beginTransaction();
        try {
          __insertionAdapterOfScheduleMetaEntity.insert(meta);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object clearAll(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The outer finally returns the borrowed statement even when the transaction fails.
        // Without it, later clearAll calls could not reuse that statement.
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearAll.acquire();
        try {
          db.beginTransaction();
          try {
            // This removes every row in schedule_meta, not only id 1, and it notifies any active
            // observe flow.
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          __preparedStmtOfClearAll.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Flow<ScheduleMetaEntity> observe() {
    // The id is fixed in the SQL text, so the query takes zero bind arguments. Only rows saved
    // with id 1 are ever returned; rows with any other id are stored but never read by this DAO.
    final String _sql = "SELECT * FROM schedule_meta WHERE id = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The callable runs outside a transaction and runs again each time schedule_meta is
    // invalidated. Each run emits either the current row or null.
    return CoroutinesRoom.createFlow(db, false, new String[] {"schedule_meta"}, new Callable<ScheduleMetaEntity>() {
      @Override
      @Nullable
      public ScheduleMetaEntity call() throws Exception {
        // The cursor is closed in the finally block on every run, including runs that throw.
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // Columns are found by name, so the column order of SELECT * does not matter. A column
          // missing from the table throws instead of returning a wrong index.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfSemester = CursorUtil.getColumnIndexOrThrow(_cursor, "semester");
          final int _cursorIndexOfClassName = CursorUtil.getColumnIndexOrThrow(_cursor, "className");
          final int _cursorIndexOfMajor = CursorUtil.getColumnIndexOrThrow(_cursor, "major");
          final int _cursorIndexOfStartDate = CursorUtil.getColumnIndexOrThrow(_cursor, "startDate");
          final int _cursorIndexOfEndDate = CursorUtil.getColumnIndexOrThrow(_cursor, "endDate");
          final int _cursorIndexOfTotalWeeks = CursorUtil.getColumnIndexOrThrow(_cursor, "totalWeeks");
          final int _cursorIndexOfOtherCourses = CursorUtil.getColumnIndexOrThrow(_cursor, "otherCourses");
          final int _cursorIndexOfSourceFormat = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceFormat");
          final int _cursorIndexOfCurrentWeekOverride = CursorUtil.getColumnIndexOrThrow(_cursor, "currentWeekOverride");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfSchoolName = CursorUtil.getColumnIndexOrThrow(_cursor, "schoolName");
          final ScheduleMetaEntity _result;
          // moveToFirst returns false when no row has id 1, for example after clearAll or before
          // the first upsert. In that case the result is null.
          if (_cursor.moveToFirst()) {
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpSemester;
            _tmpSemester = _cursor.getString(_cursorIndexOfSemester);
            final String _tmpClassName;
            _tmpClassName = _cursor.getString(_cursorIndexOfClassName);
            final String _tmpMajor;
            _tmpMajor = _cursor.getString(_cursorIndexOfMajor);
            final String _tmpStartDate;
            _tmpStartDate = _cursor.getString(_cursorIndexOfStartDate);
            final String _tmpEndDate;
            _tmpEndDate = _cursor.getString(_cursorIndexOfEndDate);
            final int _tmpTotalWeeks;
            _tmpTotalWeeks = _cursor.getInt(_cursorIndexOfTotalWeeks);
            final String _tmpOtherCourses;
            _tmpOtherCourses = _cursor.getString(_cursorIndexOfOtherCourses);
            final String _tmpSourceFormat;
            _tmpSourceFormat = _cursor.getString(_cursorIndexOfSourceFormat);
            final Integer _tmpCurrentWeekOverride;
            // getInt would read a NULL column as 0, so the isNull check is what keeps "no
            // override" apart from an override of week 0.
            if (_cursor.isNull(_cursorIndexOfCurrentWeekOverride)) {
              _tmpCurrentWeekOverride = null;
            } else {
              _tmpCurrentWeekOverride = _cursor.getInt(_cursorIndexOfCurrentWeekOverride);
            }
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final String _tmpSchoolName;
            _tmpSchoolName = _cursor.getString(_cursorIndexOfSchoolName);
            // The constructor arguments follow the entity's field order. They must be changed
            // together with the bind positions in the adapter.
            _result = new ScheduleMetaEntity(_tmpId,_tmpSemester,_tmpClassName,_tmpMajor,_tmpStartDate,_tmpEndDate,_tmpTotalWeeks,_tmpOtherCourses,_tmpSourceFormat,_tmpCurrentWeekOverride,_tmpUpdatedAt,_tmpSchoolName);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The flow can re-run the same query many times, so the statement is released only when this
      // callable is garbage collected, not after each run.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Object get(final Continuation<? super ScheduleMetaEntity> $completion) {
    final String _sql = "SELECT * FROM schedule_meta WHERE id = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The cancellation signal is passed to the query so that cancelling the calling coroutine can
    // abort a read that is still running.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<ScheduleMetaEntity>() {
      @Override
      @Nullable
      public ScheduleMetaEntity call() throws Exception {
        // This is the same read and mapping as observe, but it runs once and returns a single
        // value or null.
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfSemester = CursorUtil.getColumnIndexOrThrow(_cursor, "semester");
          final int _cursorIndexOfClassName = CursorUtil.getColumnIndexOrThrow(_cursor, "className");
          final int _cursorIndexOfMajor = CursorUtil.getColumnIndexOrThrow(_cursor, "major");
          final int _cursorIndexOfStartDate = CursorUtil.getColumnIndexOrThrow(_cursor, "startDate");
          final int _cursorIndexOfEndDate = CursorUtil.getColumnIndexOrThrow(_cursor, "endDate");
          final int _cursorIndexOfTotalWeeks = CursorUtil.getColumnIndexOrThrow(_cursor, "totalWeeks");
          final int _cursorIndexOfOtherCourses = CursorUtil.getColumnIndexOrThrow(_cursor, "otherCourses");
          final int _cursorIndexOfSourceFormat = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceFormat");
          final int _cursorIndexOfCurrentWeekOverride = CursorUtil.getColumnIndexOrThrow(_cursor, "currentWeekOverride");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfSchoolName = CursorUtil.getColumnIndexOrThrow(_cursor, "schoolName");
          final ScheduleMetaEntity _result;
          // With no row for id 1 the suspending call completes with null instead of throwing.
          if (_cursor.moveToFirst()) {
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpSemester;
            _tmpSemester = _cursor.getString(_cursorIndexOfSemester);
            final String _tmpClassName;
            _tmpClassName = _cursor.getString(_cursorIndexOfClassName);
            final String _tmpMajor;
            _tmpMajor = _cursor.getString(_cursorIndexOfMajor);
            final String _tmpStartDate;
            _tmpStartDate = _cursor.getString(_cursorIndexOfStartDate);
            final String _tmpEndDate;
            _tmpEndDate = _cursor.getString(_cursorIndexOfEndDate);
            final int _tmpTotalWeeks;
            _tmpTotalWeeks = _cursor.getInt(_cursorIndexOfTotalWeeks);
            final String _tmpOtherCourses;
            _tmpOtherCourses = _cursor.getString(_cursorIndexOfOtherCourses);
            final String _tmpSourceFormat;
            _tmpSourceFormat = _cursor.getString(_cursorIndexOfSourceFormat);
            final Integer _tmpCurrentWeekOverride;
            if (_cursor.isNull(_cursorIndexOfCurrentWeekOverride)) {
              _tmpCurrentWeekOverride = null;
            } else {
              _tmpCurrentWeekOverride = _cursor.getInt(_cursorIndexOfCurrentWeekOverride);
            }
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final String _tmpSchoolName;
            _tmpSchoolName = _cursor.getString(_cursorIndexOfSchoolName);
            _result = new ScheduleMetaEntity(_tmpId,_tmpSemester,_tmpClassName,_tmpMajor,_tmpStartDate,_tmpEndDate,_tmpTotalWeeks,_tmpOtherCourses,_tmpSourceFormat,_tmpCurrentWeekOverride,_tmpUpdatedAt,_tmpSchoolName);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // get runs only once, so it releases the statement right after its single run, together
          // with the cursor. observe cannot do this because its query is repeated.
          _statement.release();
        }
      }
    }, $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // An empty list means no type converters are needed. Every column maps directly to an int,
    // long, String or nullable Integer.
    return Collections.emptyList();
  }
}
