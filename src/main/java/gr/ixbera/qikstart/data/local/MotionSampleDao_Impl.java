package gr.ixbera.qikstart.data.local;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class MotionSampleDao_Impl implements MotionSampleDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<MotionSampleEntity> __insertionAdapterOfMotionSampleEntity;

  // One compiled DELETE is reused across calls. Each call must acquire it and give it back, or
  // later calls cannot reuse it.
  private final SharedSQLiteStatement __preparedStmtOfClearForTrip;

  public MotionSampleDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMotionSampleEntity = new EntityInsertionAdapter<MotionSampleEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, letting SQLite choose the key, while a nonzero
        // id is stored as given. With OR ABORT, a constraint conflict such as a repeated id aborts
        // this statement and the insert throws instead of replacing the row.
        return "INSERT OR ABORT INTO `motion_samples` (`id`,`tripId`,`atEpochMs`,`sampleCount`,`gyroSampleCount`,`accelXMin`,`accelXMax`,`accelXMean`,`accelYMin`,`accelYMax`,`accelYMean`,`accelZMin`,`accelZMax`,`accelZMean`,`gyroXMin`,`gyroXMax`,`gyroXMean`,`gyroYMin`,`gyroYMax`,`gyroYMean`,`gyroZMin`,`gyroZMax`,`gyroZMean`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final MotionSampleEntity entity) {
        // Bind indices must follow the column list in the query above, 23 placeholders in all.
        // Reordering either side silently stores values in the wrong columns.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getTripId());
        statement.bindLong(3, entity.getAtEpochMs());
        statement.bindLong(4, entity.getSampleCount());
        statement.bindLong(5, entity.getGyroSampleCount());
        // The statistics are bound as doubles and read back with getFloat, so they come back at
        // float precision.
        statement.bindDouble(6, entity.getAccelXMin());
        statement.bindDouble(7, entity.getAccelXMax());
        statement.bindDouble(8, entity.getAccelXMean());
        statement.bindDouble(9, entity.getAccelYMin());
        statement.bindDouble(10, entity.getAccelYMax());
        statement.bindDouble(11, entity.getAccelYMean());
        statement.bindDouble(12, entity.getAccelZMin());
        statement.bindDouble(13, entity.getAccelZMax());
        statement.bindDouble(14, entity.getAccelZMean());
        statement.bindDouble(15, entity.getGyroXMin());
        statement.bindDouble(16, entity.getGyroXMax());
        statement.bindDouble(17, entity.getGyroXMean());
        statement.bindDouble(18, entity.getGyroYMin());
        statement.bindDouble(19, entity.getGyroYMax());
        statement.bindDouble(20, entity.getGyroYMean());
        statement.bindDouble(21, entity.getGyroZMin());
        statement.bindDouble(22, entity.getGyroZMax());
        statement.bindDouble(23, entity.getGyroZMean());
      }
    };
    this.__preparedStmtOfClearForTrip = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM motion_samples WHERE tripId = ?";
        return _query;
      }
    };
  }

  @Override
  public Object insert(final MotionSampleEntity row, final Continuation<? super Long> $completion) {
    // The true flag asks Room to run this as a write transaction off the caller's thread.
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        // If the insert throws, setTransactionSuccessful is skipped, so endTransaction rolls back
        // and no partial row remains.
        __db.beginTransaction();
        try {
          // The returned value is the row id SQLite assigned, which is how callers learn the key
          // when they passed 0.
          final Long _result = __insertionAdapterOfMotionSampleEntity.insertAndReturnId(row);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Removes every sample for one trip. A trip with no samples deletes nothing and still completes
  // normally.
  @Override
  public Object clearForTrip(final long tripId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The shared statement is bound fresh on each call, so a previous call's tripId never
        // carries over.
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearForTrip.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, tripId);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            // Without a successful mark, endTransaction rolls the delete back, so a trip's samples
            // are either all removed or all kept.
            __db.endTransaction();
          }
        } finally {
          // Release happens after the transaction ends, even on failure, so the statement returns
          // to the shared slot.
          __preparedStmtOfClearForTrip.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object forTrip(final long tripId,
      final Continuation<? super List<MotionSampleEntity>> $completion) {
    // Samples come back oldest first. Rows with equal atEpochMs have no guaranteed relative order.
    final String _sql = "SELECT * FROM motion_samples WHERE tripId = ? ORDER BY atEpochMs ASC";
    // The query object is pooled. It is released in the finally block below once the cursor is
    // closed, so it must not be used after this call returns.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, tripId);
    // The signal ties the query to the coroutine, so cancelling the caller can stop the read.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<MotionSampleEntity>>() {
      @Override
      @NonNull
      public List<MotionSampleEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are looked up by name rather than position, so a schema missing any of them
          // fails here with an exception instead of returning shifted values.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTripId = CursorUtil.getColumnIndexOrThrow(_cursor, "tripId");
          final int _cursorIndexOfAtEpochMs = CursorUtil.getColumnIndexOrThrow(_cursor, "atEpochMs");
          final int _cursorIndexOfSampleCount = CursorUtil.getColumnIndexOrThrow(_cursor, "sampleCount");
          final int _cursorIndexOfGyroSampleCount = CursorUtil.getColumnIndexOrThrow(_cursor, "gyroSampleCount");
          final int _cursorIndexOfAccelXMin = CursorUtil.getColumnIndexOrThrow(_cursor, "accelXMin");
          final int _cursorIndexOfAccelXMax = CursorUtil.getColumnIndexOrThrow(_cursor, "accelXMax");
          final int _cursorIndexOfAccelXMean = CursorUtil.getColumnIndexOrThrow(_cursor, "accelXMean");
          final int _cursorIndexOfAccelYMin = CursorUtil.getColumnIndexOrThrow(_cursor, "accelYMin");
          final int _cursorIndexOfAccelYMax = CursorUtil.getColumnIndexOrThrow(_cursor, "accelYMax");
          final int _cursorIndexOfAccelYMean = CursorUtil.getColumnIndexOrThrow(_cursor, "accelYMean");
          final int _cursorIndexOfAccelZMin = CursorUtil.getColumnIndexOrThrow(_cursor, "accelZMin");
          final int _cursorIndexOfAccelZMax = CursorUtil.getColumnIndexOrThrow(_cursor, "accelZMax");
          final int _cursorIndexOfAccelZMean = CursorUtil.getColumnIndexOrThrow(_cursor, "accelZMean");
          final int _cursorIndexOfGyroXMin = CursorUtil.getColumnIndexOrThrow(_cursor, "gyroXMin");
          final int _cursorIndexOfGyroXMax = CursorUtil.getColumnIndexOrThrow(_cursor, "gyroXMax");
          final int _cursorIndexOfGyroXMean = CursorUtil.getColumnIndexOrThrow(_cursor, "gyroXMean");
          final int _cursorIndexOfGyroYMin = CursorUtil.getColumnIndexOrThrow(_cursor, "gyroYMin");
          final int _cursorIndexOfGyroYMax = CursorUtil.getColumnIndexOrThrow(_cursor, "gyroYMax");
          final int _cursorIndexOfGyroYMean = CursorUtil.getColumnIndexOrThrow(_cursor, "gyroYMean");
          final int _cursorIndexOfGyroZMin = CursorUtil.getColumnIndexOrThrow(_cursor, "gyroZMin");
          final int _cursorIndexOfGyroZMax = CursorUtil.getColumnIndexOrThrow(_cursor, "gyroZMax");
          final int _cursorIndexOfGyroZMean = CursorUtil.getColumnIndexOrThrow(_cursor, "gyroZMean");
          // The list is sized from the row count. No rows gives an empty list, never null.
          final List<MotionSampleEntity> _result = new ArrayList<MotionSampleEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MotionSampleEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpTripId;
            _tmpTripId = _cursor.getLong(_cursorIndexOfTripId);
            final long _tmpAtEpochMs;
            _tmpAtEpochMs = _cursor.getLong(_cursorIndexOfAtEpochMs);
            final int _tmpSampleCount;
            _tmpSampleCount = _cursor.getInt(_cursorIndexOfSampleCount);
            final int _tmpGyroSampleCount;
            _tmpGyroSampleCount = _cursor.getInt(_cursorIndexOfGyroSampleCount);
            final float _tmpAccelXMin;
            _tmpAccelXMin = _cursor.getFloat(_cursorIndexOfAccelXMin);
            final float _tmpAccelXMax;
            _tmpAccelXMax = _cursor.getFloat(_cursorIndexOfAccelXMax);
            final float _tmpAccelXMean;
            _tmpAccelXMean = _cursor.getFloat(_cursorIndexOfAccelXMean);
            final float _tmpAccelYMin;
            _tmpAccelYMin = _cursor.getFloat(_cursorIndexOfAccelYMin);
            final float _tmpAccelYMax;
            _tmpAccelYMax = _cursor.getFloat(_cursorIndexOfAccelYMax);
            final float _tmpAccelYMean;
            _tmpAccelYMean = _cursor.getFloat(_cursorIndexOfAccelYMean);
            final float _tmpAccelZMin;
            _tmpAccelZMin = _cursor.getFloat(_cursorIndexOfAccelZMin);
            final float _tmpAccelZMax;
            _tmpAccelZMax = _cursor.getFloat(_cursorIndexOfAccelZMax);
            final float _tmpAccelZMean;
            _tmpAccelZMean = _cursor.getFloat(_cursorIndexOfAccelZMean);
            final float _tmpGyroXMin;
            _tmpGyroXMin = _cursor.getFloat(_cursorIndexOfGyroXMin);
            final float _tmpGyroXMax;
            _tmpGyroXMax = _cursor.getFloat(_cursorIndexOfGyroXMax);
            final float _tmpGyroXMean;
            _tmpGyroXMean = _cursor.getFloat(_cursorIndexOfGyroXMean);
            final float _tmpGyroYMin;
            _tmpGyroYMin = _cursor.getFloat(_cursorIndexOfGyroYMin);
            final float _tmpGyroYMax;
            _tmpGyroYMax = _cursor.getFloat(_cursorIndexOfGyroYMax);
            final float _tmpGyroYMean;
            _tmpGyroYMean = _cursor.getFloat(_cursorIndexOfGyroYMean);
            final float _tmpGyroZMin;
            _tmpGyroZMin = _cursor.getFloat(_cursorIndexOfGyroZMin);
            final float _tmpGyroZMax;
            _tmpGyroZMax = _cursor.getFloat(_cursorIndexOfGyroZMax);
            final float _tmpGyroZMean;
            _tmpGyroZMean = _cursor.getFloat(_cursorIndexOfGyroZMean);
            // Constructor arguments follow the entity's field order. Adding or moving a field
            // means updating this call, the query and the bind order together.
            _item = new MotionSampleEntity(_tmpId,_tmpTripId,_tmpAtEpochMs,_tmpSampleCount,_tmpGyroSampleCount,_tmpAccelXMin,_tmpAccelXMax,_tmpAccelXMean,_tmpAccelYMin,_tmpAccelYMax,_tmpAccelYMean,_tmpAccelZMin,_tmpAccelZMax,_tmpAccelZMean,_tmpGyroXMin,_tmpGyroXMax,_tmpGyroXMean,_tmpGyroYMin,_tmpGyroYMax,_tmpGyroYMean,_tmpGyroZMin,_tmpGyroZMax,_tmpGyroZMean);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed before the pooled query is released, on both the success and the
          // failure path.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object all(final Continuation<? super List<MotionSampleEntity>> $completion) {
    // Sorting by trip first keeps each trip's samples together, each group in time order, for a
    // single pass over the whole table.
    final String _sql = "SELECT * FROM motion_samples ORDER BY tripId ASC, atEpochMs ASC";
    // An argument count of 0 matches a query with no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<MotionSampleEntity>>() {
      @Override
      @NonNull
      public List<MotionSampleEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTripId = CursorUtil.getColumnIndexOrThrow(_cursor, "tripId");
          final int _cursorIndexOfAtEpochMs = CursorUtil.getColumnIndexOrThrow(_cursor, "atEpochMs");
          final int _cursorIndexOfSampleCount = CursorUtil.getColumnIndexOrThrow(_cursor, "sampleCount");
          final int _cursorIndexOfGyroSampleCount = CursorUtil.getColumnIndexOrThrow(_cursor, "gyroSampleCount");
          final int _cursorIndexOfAccelXMin = CursorUtil.getColumnIndexOrThrow(_cursor, "accelXMin");
          final int _cursorIndexOfAccelXMax = CursorUtil.getColumnIndexOrThrow(_cursor, "accelXMax");
          final int _cursorIndexOfAccelXMean = CursorUtil.getColumnIndexOrThrow(_cursor, "accelXMean");
          final int _cursorIndexOfAccelYMin = CursorUtil.getColumnIndexOrThrow(_cursor, "accelYMin");
          final int _cursorIndexOfAccelYMax = CursorUtil.getColumnIndexOrThrow(_cursor, "accelYMax");
          final int _cursorIndexOfAccelYMean = CursorUtil.getColumnIndexOrThrow(_cursor, "accelYMean");
          final int _cursorIndexOfAccelZMin = CursorUtil.getColumnIndexOrThrow(_cursor, "accelZMin");
          final int _cursorIndexOfAccelZMax = CursorUtil.getColumnIndexOrThrow(_cursor, "accelZMax");
          final int _cursorIndexOfAccelZMean = CursorUtil.getColumnIndexOrThrow(_cursor, "accelZMean");
          final int _cursorIndexOfGyroXMin = CursorUtil.getColumnIndexOrThrow(_cursor, "gyroXMin");
          final int _cursorIndexOfGyroXMax = CursorUtil.getColumnIndexOrThrow(_cursor, "gyroXMax");
          final int _cursorIndexOfGyroXMean = CursorUtil.getColumnIndexOrThrow(_cursor, "gyroXMean");
          final int _cursorIndexOfGyroYMin = CursorUtil.getColumnIndexOrThrow(_cursor, "gyroYMin");
          final int _cursorIndexOfGyroYMax = CursorUtil.getColumnIndexOrThrow(_cursor, "gyroYMax");
          final int _cursorIndexOfGyroYMean = CursorUtil.getColumnIndexOrThrow(_cursor, "gyroYMean");
          final int _cursorIndexOfGyroZMin = CursorUtil.getColumnIndexOrThrow(_cursor, "gyroZMin");
          final int _cursorIndexOfGyroZMax = CursorUtil.getColumnIndexOrThrow(_cursor, "gyroZMax");
          final int _cursorIndexOfGyroZMean = CursorUtil.getColumnIndexOrThrow(_cursor, "gyroZMean");
          final List<MotionSampleEntity> _result = new ArrayList<MotionSampleEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MotionSampleEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpTripId;
            _tmpTripId = _cursor.getLong(_cursorIndexOfTripId);
            final long _tmpAtEpochMs;
            _tmpAtEpochMs = _cursor.getLong(_cursorIndexOfAtEpochMs);
            final int _tmpSampleCount;
            _tmpSampleCount = _cursor.getInt(_cursorIndexOfSampleCount);
            final int _tmpGyroSampleCount;
            _tmpGyroSampleCount = _cursor.getInt(_cursorIndexOfGyroSampleCount);
            final float _tmpAccelXMin;
            _tmpAccelXMin = _cursor.getFloat(_cursorIndexOfAccelXMin);
            final float _tmpAccelXMax;
            _tmpAccelXMax = _cursor.getFloat(_cursorIndexOfAccelXMax);
            final float _tmpAccelXMean;
            _tmpAccelXMean = _cursor.getFloat(_cursorIndexOfAccelXMean);
            final float _tmpAccelYMin;
            _tmpAccelYMin = _cursor.getFloat(_cursorIndexOfAccelYMin);
            final float _tmpAccelYMax;
            _tmpAccelYMax = _cursor.getFloat(_cursorIndexOfAccelYMax);
            final float _tmpAccelYMean;
            _tmpAccelYMean = _cursor.getFloat(_cursorIndexOfAccelYMean);
            final float _tmpAccelZMin;
            _tmpAccelZMin = _cursor.getFloat(_cursorIndexOfAccelZMin);
            final float _tmpAccelZMax;
            _tmpAccelZMax = _cursor.getFloat(_cursorIndexOfAccelZMax);
            final float _tmpAccelZMean;
            _tmpAccelZMean = _cursor.getFloat(_cursorIndexOfAccelZMean);
            final float _tmpGyroXMin;
            _tmpGyroXMin = _cursor.getFloat(_cursorIndexOfGyroXMin);
            final float _tmpGyroXMax;
            _tmpGyroXMax = _cursor.getFloat(_cursorIndexOfGyroXMax);
            final float _tmpGyroXMean;
            _tmpGyroXMean = _cursor.getFloat(_cursorIndexOfGyroXMean);
            final float _tmpGyroYMin;
            _tmpGyroYMin = _cursor.getFloat(_cursorIndexOfGyroYMin);
            final float _tmpGyroYMax;
            _tmpGyroYMax = _cursor.getFloat(_cursorIndexOfGyroYMax);
            final float _tmpGyroYMean;
            _tmpGyroYMean = _cursor.getFloat(_cursorIndexOfGyroYMean);
            final float _tmpGyroZMin;
            _tmpGyroZMin = _cursor.getFloat(_cursorIndexOfGyroZMin);
            final float _tmpGyroZMax;
            _tmpGyroZMax = _cursor.getFloat(_cursorIndexOfGyroZMax);
            final float _tmpGyroZMean;
            _tmpGyroZMean = _cursor.getFloat(_cursorIndexOfGyroZMean);
            _item = new MotionSampleEntity(_tmpId,_tmpTripId,_tmpAtEpochMs,_tmpSampleCount,_tmpGyroSampleCount,_tmpAccelXMin,_tmpAccelXMax,_tmpAccelXMean,_tmpAccelYMin,_tmpAccelYMax,_tmpAccelYMean,_tmpAccelZMin,_tmpAccelZMax,_tmpAccelZMean,_tmpGyroXMin,_tmpGyroXMax,_tmpGyroXMean,_tmpGyroYMin,_tmpGyroYMax,_tmpGyroYMean,_tmpGyroZMin,_tmpGyroZMax,_tmpGyroZMean);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object countForTrip(final long tripId, final Continuation<? super Integer> $completion) {
    // COUNT(*) returns the number of rows for the trip, 0 when the trip has none.
    final String _sql = "SELECT COUNT(*) FROM motion_samples WHERE tripId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, tripId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) always yields one row, so the else branch only guards an empty cursor and
          // reports 0 rather than null.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
