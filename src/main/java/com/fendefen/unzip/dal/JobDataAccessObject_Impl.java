package com.fendefen.unzip.dal;

import android.database.Cursor;

import androidx.room.B_2;
import androidx.room.E_2;
import androidx.room.p_2;
import androidx.room.q_2;

import com.fendefen.unzip.models.Job;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import u0.b_2;
import u0.c_2;

import x0.k_2;

/**
 * Maps Job objects to the Job table. Every write runs in its own transaction.
 */
public final class JobDataAccessObject_Impl implements JobDataAccessObject {
    private final B_2 __db;

    private final q_2 __insertionAdapterOfJob;

    private final p_2 __deletionAdapterOfJob;

    private final p_2 __updateAdapterOfJob;

    public JobDataAccessObject_Impl(B_2 __db) {
        this.__db = __db;
        this.__insertionAdapterOfJob = new q_2<Job>(__db) {
            @Override
            public String createQuery() {
                // OR ABORT: a Job whose ID already exists fails with a constraint error, and no
                // row is written or replaced.
                return "INSERT OR ABORT INTO `Job` (`ID`,`Type`,`StartTimestamp`,`EndTimestamp`,`InProgress`,`Progress`,`Success`,`OutputParents`,`OutputChildren`,`Input`,`Message`,`RequiresPassword`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(k_2 statement, Job entity) {
                // Positions 1 to 12 follow the column order in the query above; reorder both
                // together. ID is NOT NULL in the table, so binding null here makes the insert
                // fail.
                if (entity.ID == null) {
                    statement.F(1);
                } else {
                    statement.y(1, entity.ID);
                }
                if (entity.Type == null) {
                    statement.F(2);
                } else {
                    statement.y(2, entity.Type);
                }
                statement.d0(3, entity.StartTimestamp);
                statement.d0(4, entity.EndTimestamp);
                final int _tmp;
                // Booleans are written as 1 or 0. On read, any nonzero value becomes true.
                _tmp = entity.InProgress ? 1 : 0;
                statement.d0(5, _tmp);
                // Progress is bound as a double into the REAL column.
                statement.I(6, entity.Progress);
                final int _tmp_1;
                _tmp_1 = entity.Success ? 1 : 0;
                statement.d0(7, _tmp_1);
                if (entity.OutputParents == null) {
                    statement.F(8);
                } else {
                    statement.y(8, entity.OutputParents);
                }
                if (entity.OutputChildren == null) {
                    statement.F(9);
                } else {
                    statement.y(9, entity.OutputChildren);
                }
                if (entity.Input == null) {
                    statement.F(10);
                } else {
                    statement.y(10, entity.Input);
                }
                if (entity.Message == null) {
                    statement.F(11);
                } else {
                    statement.y(11, entity.Message);
                }
                final int _tmp_2;
                _tmp_2 = entity.RequiresPassword ? 1 : 0;
                statement.d0(12, _tmp_2);
            }
        };
        this.__deletionAdapterOfJob = new p_2<Job>(__db) {
            @Override
            public String createQuery() {
                // Matches on ID only; all other fields of the passed Job are ignored. An ID with
                // no row deletes nothing and raises no error.
                return "DELETE FROM `Job` WHERE `ID` = ?";
            }

            @Override
            public void bind(k_2 statement, Job entity) {
                if (entity.ID == null) {
                    statement.F(1);
                } else {
                    statement.y(1, entity.ID);
                }
            }
        };
        this.__updateAdapterOfJob = new p_2<Job>(__db) {
            @Override
            public String createQuery() {
                // Every column is rewritten, including ID, and the row is found by the ID at
                // position 13. Both values come from the same field, so the key never changes. A
                // missing row updates nothing.
                return "UPDATE OR ABORT `Job` SET `ID` = ?,`Type` = ?,`StartTimestamp` = ?,`EndTimestamp` = ?,`InProgress` = ?,`Progress` = ?,`Success` = ?,`OutputParents` = ?,`OutputChildren` = ?,`Input` = ?,`Message` = ?,`RequiresPassword` = ? WHERE `ID` = ?";
            }

            @Override
            public void bind(k_2 statement, Job entity) {
                if (entity.ID == null) {
                    statement.F(1);
                } else {
                    statement.y(1, entity.ID);
                }
                if (entity.Type == null) {
                    statement.F(2);
                } else {
                    statement.y(2, entity.Type);
                }
                statement.d0(3, entity.StartTimestamp);
                statement.d0(4, entity.EndTimestamp);
                final int _tmp;
                _tmp = entity.InProgress ? 1 : 0;
                statement.d0(5, _tmp);
                statement.I(6, entity.Progress);
                final int _tmp_1;
                _tmp_1 = entity.Success ? 1 : 0;
                statement.d0(7, _tmp_1);
                if (entity.OutputParents == null) {
                    statement.F(8);
                } else {
                    statement.y(8, entity.OutputParents);
                }
                if (entity.OutputChildren == null) {
                    statement.F(9);
                } else {
                    statement.y(9, entity.OutputChildren);
                }
                if (entity.Input == null) {
                    statement.F(10);
                } else {
                    statement.y(10, entity.Input);
                }
                if (entity.Message == null) {
                    statement.F(11);
                } else {
                    statement.y(11, entity.Message);
                }
                final int _tmp_2;
                _tmp_2 = entity.RequiresPassword ? 1 : 0;
                statement.d0(12, _tmp_2);
                // The WHERE key, bound to the same value as position 1.
                if (entity.ID == null) {
                    statement.F(13);
                } else {
                    statement.y(13, entity.ID);
                }
            }
        };
    }

    @Override
    public void insert(Job job) {
        // setTransactionSuccessful is reached only when the write does not throw. endTransaction
        // in finally then commits, or rolls back after an exception.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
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
            __updateAdapterOfJob.handle(job);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public List<Job> getAll() {
        final String _sql = "SELECT * FROM Job";
        final E_2 _statement = E_2.c(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = c_2.b(__db, _statement, false, null);
        try {
            // Column indexes are looked up by name once, before the loop, so the column order of
            // SELECT * does not matter.
            final int _cursorIndexOfID = b_2.e(_cursor, "ID");
            final int _cursorIndexOfType = b_2.e(_cursor, "Type");
            final int _cursorIndexOfStartTimestamp = b_2.e(_cursor, "StartTimestamp");
            final int _cursorIndexOfEndTimestamp = b_2.e(_cursor, "EndTimestamp");
            final int _cursorIndexOfInProgress = b_2.e(_cursor, "InProgress");
            final int _cursorIndexOfProgress = b_2.e(_cursor, "Progress");
            final int _cursorIndexOfSuccess = b_2.e(_cursor, "Success");
            final int _cursorIndexOfOutputParents = b_2.e(_cursor, "OutputParents");
            final int _cursorIndexOfOutputChildren = b_2.e(_cursor, "OutputChildren");
            final int _cursorIndexOfInput = b_2.e(_cursor, "Input");
            final int _cursorIndexOfMessage = b_2.e(_cursor, "Message");
            final int _cursorIndexOfRequiresPassword = b_2.e(_cursor, "RequiresPassword");
            // Sized to the row count. An empty table gives an empty list, never null.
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
                // These columns are NOT NULL, so they are read without a null check.
                _item.StartTimestamp = _cursor.getLong(_cursorIndexOfStartTimestamp);
                _item.EndTimestamp = _cursor.getLong(_cursorIndexOfEndTimestamp);
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfInProgress);
                _item.InProgress = _tmp != 0;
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
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed in finally, also when reading a row throws.
            _cursor.close();
            _statement.h();
        }
    }

    @Override
    public Job get(String ID) {
        final String _sql = "SELECT * FROM Job WHERE ID = ?";
        final E_2 _statement = E_2.c(_sql, 1);
        int _argIndex = 1;
        // A null ID is bound as NULL. In SQL, ID = NULL matches no row, so get(null) returns null.
        if (ID == null) {
            _statement.F(_argIndex);
        } else {
            _statement.y(_argIndex, ID);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = c_2.b(__db, _statement, false, null);
        try {
            final int _cursorIndexOfID = b_2.e(_cursor, "ID");
            final int _cursorIndexOfType = b_2.e(_cursor, "Type");
            final int _cursorIndexOfStartTimestamp = b_2.e(_cursor, "StartTimestamp");
            final int _cursorIndexOfEndTimestamp = b_2.e(_cursor, "EndTimestamp");
            final int _cursorIndexOfInProgress = b_2.e(_cursor, "InProgress");
            final int _cursorIndexOfProgress = b_2.e(_cursor, "Progress");
            final int _cursorIndexOfSuccess = b_2.e(_cursor, "Success");
            final int _cursorIndexOfOutputParents = b_2.e(_cursor, "OutputParents");
            final int _cursorIndexOfOutputChildren = b_2.e(_cursor, "OutputChildren");
            final int _cursorIndexOfInput = b_2.e(_cursor, "Input");
            final int _cursorIndexOfMessage = b_2.e(_cursor, "Message");
            final int _cursorIndexOfRequiresPassword = b_2.e(_cursor, "RequiresPassword");
            final Job _result;
            // ID is the primary key, so at most one row matches; only the first row is read. No
            // row gives null.
            if (_cursor.moveToFirst()) {
                _result = new Job();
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
            _cursor.close();
            _statement.h();
        }
    }

    public static List<Class<?>> getRequiredConverters() {
        // No type converters are needed; every Job field maps directly to a SQLite type.
        return Collections.emptyList();
    }
}
