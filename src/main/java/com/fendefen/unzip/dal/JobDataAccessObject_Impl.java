/*
 * Implements the job store over a Room database. Writes bind Job fields to SQL parameters, and
 * reads copy cursor columns back into new Job objects. Three statement adapters, built once in the
 * constructor and reused, hold the insert, delete and update SQL. Each write method wraps its
 * adapter call in a transaction that commits only if the call returns normally. Reads take a
 * pooled query, run it, and close the cursor and release the query in a finally block. Parameter
 * positions in the binds and column names in the reads must match the Job table column for column.
 */
package com.fendefen.unzip.dal;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.fendefen.unzip.models.Job;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class JobDataAccessObject_Impl implements JobDataAccessObject {
    /**
     * The database shared by all three adapters and both queries; it supplies transactions and
     * runs the queries.
     */
    private final RoomDatabase __db;

    /**
     * Reusable prepared INSERT for a single Job, bound through bind below.
     */
    private final EntityInsertionAdapter __insertionAdapterOfJob;

    /**
     * Reusable prepared DELETE keyed on the Job's ID.
     */
    private final EntityDeletionOrUpdateAdapter __deletionAdapterOfJob;

    /**
     * Reusable prepared UPDATE that rewrites every column of the row keyed by the Job's ID.
     */
    private final EntityDeletionOrUpdateAdapter __updateAdapterOfJob;

    public JobDataAccessObject_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfJob = new EntityInsertionAdapter<Job>(__db) {
            @Override
            public String createQuery() {
                // OR ABORT means inserting a Job whose ID already exists throws a constraint error
                // instead of replacing the row. The enclosing transaction in insert then rolls
                // back.
                return "INSERT OR ABORT INTO `Job` (`ID`,`Type`,`StartTimestamp`,`EndTimestamp`,`InProgress`,`Progress`,`Success`,`OutputParents`,`OutputChildren`,`Input`,`Message`,`RequiresPassword`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, Job entity) {
                // Parameter positions follow the column list in the SQL above, from 1 to 12. A
                // null ID is bound as NULL, but the column is NOT NULL, so a Job needs a non-null
                // ID to be stored.
                if (entity.ID == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, entity.ID);
                }
                if (entity.Type == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.Type);
                }
                // Timestamps are primitive longs, so the NOT NULL columns always receive a value.
                statement.bindLong(3, entity.StartTimestamp);
                statement.bindLong(4, entity.EndTimestamp);
                final int _tmp;
                // SQLite has no boolean type, so true is stored as 1 and false as 0. Reads turn
                // any non-zero value back into true.
                _tmp = entity.InProgress ? 1 : 0;
                statement.bindLong(5, _tmp);
                // Progress is bound as a double into the REAL column, with no rounding or range
                // check here.
                statement.bindDouble(6, entity.Progress);
                final int _tmp_1;
                _tmp_1 = entity.Success ? 1 : 0;
                statement.bindLong(7, _tmp_1);
                if (entity.OutputParents == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, entity.OutputParents);
                }
                if (entity.OutputChildren == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, entity.OutputChildren);
                }
                if (entity.Input == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, entity.Input);
                }
                if (entity.Message == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, entity.Message);
                }
                final int _tmp_2;
                _tmp_2 = entity.RequiresPassword ? 1 : 0;
                statement.bindLong(12, _tmp_2);
            }
        };
        this.__deletionAdapterOfJob = new EntityDeletionOrUpdateAdapter<Job>(__db) {
            @Override
            public String createQuery() {
                // The match is on ID alone, so only the key of the Job passed in matters; its
                // other fields are ignored.
                return "DELETE FROM `Job` WHERE `ID` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, Job entity) {
                // A null ID binds NULL. `ID = NULL` is never true in SQL, so no row is deleted.
                if (entity.ID == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, entity.ID);
                }
            }
        };
        this.__updateAdapterOfJob = new EntityDeletionOrUpdateAdapter<Job>(__db) {
            @Override
            public String createQuery() {
                // Every column of the row whose ID equals parameter 13 is rewritten. ID is set
                // from the same object, so the key itself does not change. If no row has that ID,
                // nothing is updated and no error is raised.
                return "UPDATE OR ABORT `Job` SET `ID` = ?,`Type` = ?,`StartTimestamp` = ?,`EndTimestamp` = ?,`InProgress` = ?,`Progress` = ?,`Success` = ?,`OutputParents` = ?,`OutputChildren` = ?,`Input` = ?,`Message` = ?,`RequiresPassword` = ? WHERE `ID` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, Job entity) {
                // Parameters 1 to 12 use the same order and conversions as the insert binding, so
                // the two must be edited together.
                if (entity.ID == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, entity.ID);
                }
                if (entity.Type == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.Type);
                }
                statement.bindLong(3, entity.StartTimestamp);
                statement.bindLong(4, entity.EndTimestamp);
                final int _tmp;
                _tmp = entity.InProgress ? 1 : 0;
                statement.bindLong(5, _tmp);
                statement.bindDouble(6, entity.Progress);
                final int _tmp_1;
                _tmp_1 = entity.Success ? 1 : 0;
                statement.bindLong(7, _tmp_1);
                if (entity.OutputParents == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, entity.OutputParents);
                }
                if (entity.OutputChildren == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, entity.OutputChildren);
                }
                if (entity.Input == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, entity.Input);
                }
                if (entity.Message == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, entity.Message);
                }
                final int _tmp_2;
                _tmp_2 = entity.RequiresPassword ? 1 : 0;
                statement.bindLong(12, _tmp_2);
                // Parameter 13 is the WHERE key, bound from the same ID as parameter 1.
                if (entity.ID == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindString(13, entity.ID);
                }
            }
        };
    }

    @Override
    public void insert(Job job) {
        // Fails fast if this blocking write is called from inside a suspending transaction.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // If the insert throws, for example on a duplicate ID, setTransactionSuccessful is
            // skipped and endTransaction in the finally block rolls the write back.
            __insertionAdapterOfJob.insert(job);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void delete(Job job) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // handle runs the DELETE for this one entity. A missing row deletes nothing and does
            // not throw.
            __deletionAdapterOfJob.handle(job);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void update(Job job) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // handle runs the UPDATE for this one entity. An ID with no matching row changes
            // nothing and does not throw.
            __updateAdapterOfJob.handle(job);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public List<Job> getAll() {
        final String _sql = "SELECT * FROM Job";
        // The statement is taken from a shared pool, sized here for 0 arguments. It must be
        // released after use, which the finally block does.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        // false means the cursor is not copied into memory first. null means no cancellation
        // signal is passed.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Column indexes are looked up by name once, before the loop, and throw if a column is
            // missing. Because of this, the column order of SELECT * does not matter.
            final int _cursorIndexOfID = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "Type");
            final int _cursorIndexOfStartTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "StartTimestamp");
            final int _cursorIndexOfEndTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "EndTimestamp");
            final int _cursorIndexOfInProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "InProgress");
            final int _cursorIndexOfProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "Progress");
            final int _cursorIndexOfSuccess = CursorUtil.getColumnIndexOrThrow(_cursor, "Success");
            final int _cursorIndexOfOutputParents = CursorUtil.getColumnIndexOrThrow(_cursor, "OutputParents");
            final int _cursorIndexOfOutputChildren = CursorUtil.getColumnIndexOrThrow(_cursor, "OutputChildren");
            final int _cursorIndexOfInput = CursorUtil.getColumnIndexOrThrow(_cursor, "Input");
            final int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "Message");
            final int _cursorIndexOfRequiresPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "RequiresPassword");
            // The list is presized to the row count. An empty table gives an empty list, not null.
            final List<Job> _result = new ArrayList<Job>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Job _item;
                _item = new Job();
                if (_cursor.isNull(_cursorIndexOfID)) {
                    _item.ID = null;
                } else {
                    _item.ID = _cursor.getString(_cursorIndexOfID);
                }
                if (_cursor.isNull(_cursorIndexOfType)) {
                    _item.Type = null;
                } else {
                    _item.Type = _cursor.getString(_cursorIndexOfType);
                }
                // Timestamps are read with getLong from NOT NULL columns, so the stored value
                // comes back unchanged.
                _item.StartTimestamp = _cursor.getLong(_cursorIndexOfStartTimestamp);
                _item.EndTimestamp = _cursor.getLong(_cursorIndexOfEndTimestamp);
                final int _tmp;
                // For example, a stored 1 becomes true and 0 becomes false. Any other non-zero
                // integer also reads as true.
                _tmp = _cursor.getInt(_cursorIndexOfInProgress);
                _item.InProgress = _tmp != 0;
                // Progress comes back as the stored double, the reverse of bindDouble.
                _item.Progress = _cursor.getDouble(_cursorIndexOfProgress);
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfSuccess);
                _item.Success = _tmp_1 != 0;
                if (_cursor.isNull(_cursorIndexOfOutputParents)) {
                    _item.OutputParents = null;
                } else {
                    _item.OutputParents = _cursor.getString(_cursorIndexOfOutputParents);
                }
                if (_cursor.isNull(_cursorIndexOfOutputChildren)) {
                    _item.OutputChildren = null;
                } else {
                    _item.OutputChildren = _cursor.getString(_cursorIndexOfOutputChildren);
                }
                if (_cursor.isNull(_cursorIndexOfInput)) {
                    _item.Input = null;
                } else {
                    _item.Input = _cursor.getString(_cursorIndexOfInput);
                }
                if (_cursor.isNull(_cursorIndexOfMessage)) {
                    _item.Message = null;
                } else {
                    _item.Message = _cursor.getString(_cursorIndexOfMessage);
                }
                final int _tmp_2;
                _tmp_2 = _cursor.getInt(_cursorIndexOfRequiresPassword);
                _item.RequiresPassword = _tmp_2 != 0;
                // Rows are added in the order SQLite returns them. The query has no ORDER BY, so
                // no order is promised.
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed and the statement returned to the pool on every path, including
            // when a column lookup throws.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public Job get(String ID) {
        final String _sql = "SELECT * FROM Job WHERE ID = ?";
        // The pooled statement is sized for one argument, the ID bound just below.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // A null ID binds NULL. That never equals any row, so get(null) returns null.
        if (ID == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, ID);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfID = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "Type");
            final int _cursorIndexOfStartTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "StartTimestamp");
            final int _cursorIndexOfEndTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "EndTimestamp");
            final int _cursorIndexOfInProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "InProgress");
            final int _cursorIndexOfProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "Progress");
            final int _cursorIndexOfSuccess = CursorUtil.getColumnIndexOrThrow(_cursor, "Success");
            final int _cursorIndexOfOutputParents = CursorUtil.getColumnIndexOrThrow(_cursor, "OutputParents");
            final int _cursorIndexOfOutputChildren = CursorUtil.getColumnIndexOrThrow(_cursor, "OutputChildren");
            final int _cursorIndexOfInput = CursorUtil.getColumnIndexOrThrow(_cursor, "Input");
            final int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "Message");
            final int _cursorIndexOfRequiresPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "RequiresPassword");
            final Job _result;
            // ID is the primary key, so at most one row matches. When moveToFirst is false there
            // is no such job and the method returns null.
            if (_cursor.moveToFirst()) {
                _result = new Job();
                // Fields are copied with the same null checks and 0-or-non-zero boolean rule as in
                // getAll, so the two readers must be edited together.
                if (_cursor.isNull(_cursorIndexOfID)) {
                    _result.ID = null;
                } else {
                    _result.ID = _cursor.getString(_cursorIndexOfID);
                }
                if (_cursor.isNull(_cursorIndexOfType)) {
                    _result.Type = null;
                } else {
                    _result.Type = _cursor.getString(_cursorIndexOfType);
                }
                _result.StartTimestamp = _cursor.getLong(_cursorIndexOfStartTimestamp);
                _result.EndTimestamp = _cursor.getLong(_cursorIndexOfEndTimestamp);
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfInProgress);
                _result.InProgress = _tmp != 0;
                _result.Progress = _cursor.getDouble(_cursorIndexOfProgress);
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfSuccess);
                _result.Success = _tmp_1 != 0;
                if (_cursor.isNull(_cursorIndexOfOutputParents)) {
                    _result.OutputParents = null;
                } else {
                    _result.OutputParents = _cursor.getString(_cursorIndexOfOutputParents);
                }
                if (_cursor.isNull(_cursorIndexOfOutputChildren)) {
                    _result.OutputChildren = null;
                } else {
                    _result.OutputChildren = _cursor.getString(_cursorIndexOfOutputChildren);
                }
                if (_cursor.isNull(_cursorIndexOfInput)) {
                    _result.Input = null;
                } else {
                    _result.Input = _cursor.getString(_cursorIndexOfInput);
                }
                if (_cursor.isNull(_cursorIndexOfMessage)) {
                    _result.Message = null;
                } else {
                    _result.Message = _cursor.getString(_cursorIndexOfMessage);
                }
                final int _tmp_2;
                _tmp_2 = _cursor.getInt(_cursorIndexOfRequiresPassword);
                _result.RequiresPassword = _tmp_2 != 0;
            } else {
                _result = null;
            }
            return _result;
        } finally {
            // Cleanup runs whether a Job or null is returned, and also when a column lookup
            // throws.
            _cursor.close();
            _statement.release();
        }
    }

    public static List<Class<?>> getRequiredConverters() {
        // The job table needs no type converters, so the list is empty.
        return Collections.emptyList();
    }
}
