package com.fendefen.unzip.dal;

import androidx.room.B_2;
import androidx.room.D_2;
import androidx.room.n_2;
import androidx.room.w_2;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import x0.g_2;
import x0.h_2;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
    // volatile is needed for the double-checked creation in JobAccessObject. Without it, another
    // thread could see a reference to a half-built object.
    private volatile JobDataAccessObject _jobDataAccessObject;

    @Override
    public h_2 createOpenHelper(n_2 config) {
        D_2 _openCallback = new D_2(config, new D_2.a_2(1) {
            @Override
            public void createAllTables(g_2 _db) {
                // Columns, nullability and primary key must match the expected schema in
                // onValidateSchema, or validation fails when the database opens. Booleans are
                // stored as INTEGER 0/1 and Progress as REAL.
                _db.w("CREATE TABLE IF NOT EXISTS `Job` (`ID` TEXT NOT NULL, `Type` TEXT, `StartTimestamp` INTEGER NOT NULL, `EndTimestamp` INTEGER NOT NULL, `InProgress` INTEGER NOT NULL, `Progress` REAL NOT NULL, `Success` INTEGER NOT NULL, `OutputParents` TEXT, `OutputChildren` TEXT, `Input` TEXT, `Message` TEXT, `RequiresPassword` INTEGER NOT NULL, PRIMARY KEY(`ID`))");
                _db.w("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // This hash must equal the first hash passed to the constructor below. The fixed
                // id 42 with INSERT OR REPLACE keeps exactly one row.
                _db.w("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'ac90eadaf2b8f7fd8674e69fc0bded81')");
            }

            @Override
            public void dropAllTables(g_2 _db) {
                // Only Job is dropped here; room_master_table is left in place.
                _db.w("DROP TABLE IF EXISTS `Job`");
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        ((B_2.b_2) mCallbacks.get(_i)).b(_db);
                    }
                }
            }

            @Override
            public void onCreate(g_2 _db) {
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        ((B_2.b_2) mCallbacks.get(_i)).a(_db);
                    }
                }
            }

            @Override
            public void onOpen(g_2 _db) {
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        ((B_2.b_2) mCallbacks.get(_i)).c(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(g_2 _db) {
                u0.c_2.a(_db);
            }

            @Override
            public void onPostMigrate(g_2 _db) {
            }

            @Override
            public D_2.b_2 onValidateSchema(g_2 _db) {
                // Expected Job schema. Each entry gives name, type, a not-null flag and the
                // primary-key position: 1 for ID, 0 for every other column.
                final HashMap<String, u0.g_2.a_2> _columnsJob = new HashMap<String, u0.g_2.a_2>(12);
                _columnsJob.put("ID", new u0.g_2.a_2("ID", "TEXT", true, 1, null, 1));
                _columnsJob.put("Type", new u0.g_2.a_2("Type", "TEXT", false, 0, null, 1));
                _columnsJob.put("StartTimestamp", new u0.g_2.a_2("StartTimestamp", "INTEGER", true, 0, null, 1));
                _columnsJob.put("EndTimestamp", new u0.g_2.a_2("EndTimestamp", "INTEGER", true, 0, null, 1));
                _columnsJob.put("InProgress", new u0.g_2.a_2("InProgress", "INTEGER", true, 0, null, 1));
                _columnsJob.put("Progress", new u0.g_2.a_2("Progress", "REAL", true, 0, null, 1));
                _columnsJob.put("Success", new u0.g_2.a_2("Success", "INTEGER", true, 0, null, 1));
                _columnsJob.put("OutputParents", new u0.g_2.a_2("OutputParents", "TEXT", false, 0, null, 1));
                _columnsJob.put("OutputChildren", new u0.g_2.a_2("OutputChildren", "TEXT", false, 0, null, 1));
                _columnsJob.put("Input", new u0.g_2.a_2("Input", "TEXT", false, 0, null, 1));
                _columnsJob.put("Message", new u0.g_2.a_2("Message", "TEXT", false, 0, null, 1));
                _columnsJob.put("RequiresPassword", new u0.g_2.a_2("RequiresPassword", "INTEGER", true, 0, null, 1));
                final HashSet _foreignKeysJob = new HashSet(0);
                final HashSet _indicesJob = new HashSet(0);
                final u0.g_2 _infoJob = new u0.g_2("Job", _columnsJob, _foreignKeysJob, _indicesJob);
                final u0.g_2 _existingJob = u0.g_2.a(_db, "Job");
                // Any difference from the expected schema fails validation, such as a changed
                // type, a nullability change, an extra column or an index. The message carries
                // both descriptions.
                if (!_infoJob.equals(_existingJob)) {
                    return new D_2.b_2(false, "Job(com.fendefen.unzip.models.Job).\n"
                            + " Expected:\n" + _infoJob + "\n"
                            + " Found:\n" + _existingJob);
                }
                return new D_2.b_2(true, null);
            }
        }, "ac90eadaf2b8f7fd8674e69fc0bded81", "328c7807237e96f4b4c37f7c803d8295");
        final h_2.b_2 _sqliteConfig = h_2.b_2.a(config.b)
                .c(config.c)
                .b(_openCallback)
                .a();
        return config.a.a(_sqliteConfig);
    }

    @Override
    public w_2 createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // Only the Job table is listed, with no shadow tables or views.
        return new w_2(this, _shadowTablesMap, _viewTables, "Job");
    }

    @Override
    public void clearAllTables() {
        // Must not be called on the main thread.
        super.assertNotMainThread();
        final g_2 _db = super.getOpenHelper().q0();
        try {
            super.beginTransaction();
            // The delete runs inside a transaction. The checkpoint and VACUUM are in finally, so
            // they also run when the delete throws.
            _db.w("DELETE FROM `Job`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            _db.s0("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.T()) {
                // SQLite cannot VACUUM inside a transaction, so this comes after endTransaction.
                _db.w("VACUUM");
            }
        }
    }

    @Override
    public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        // The DAO requires no type converters; its list is empty.
        _typeConvertersMap.put(JobDataAccessObject.class, JobDataAccessObject_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override
    public Set<Class<Object>> getRequiredAutoMigrationSpecs() {
        final HashSet<Class<Object>> _autoMigrationSpecsSet = new HashSet<Class<Object>>();
        return _autoMigrationSpecsSet;
    }

    @Override
    public List<t0.a_2> getAutoMigrations(Map<Class<Object>, Object> autoMigrationSpecsMap) {
        // No auto migrations are declared.
        return Arrays.asList(new t0.a_2[0]);
    }

    @Override
    public JobDataAccessObject JobAccessObject() {
        // Fast path without locking once the instance exists. The second check inside the lock
        // ensures only one instance is built when two threads race.
        if (_jobDataAccessObject != null) {
            return _jobDataAccessObject;
        } else {
            synchronized(this) {
                if(_jobDataAccessObject == null) {
                    _jobDataAccessObject = new JobDataAccessObject_Impl(this);
                }
                return _jobDataAccessObject;
            }
        }
    }
}
