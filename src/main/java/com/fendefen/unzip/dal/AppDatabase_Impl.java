/*
 * Concrete Room database for the jobs store: it builds the SQLite open helper whose callbacks
 * create, drop, open and validate the single Job table, and it lazily creates one shared job data
 * access object. Room calls createOpenHelper and createInvalidationTracker while building the
 * database. The open helper then calls createAllTables on a new file, onValidateSchema to check an
 * existing one, and onOpen once the connection is ready. The schema written here, the columns
 * checked in onValidateSchema and the columns bound by the data access object must stay in step,
 * because any mismatch fails validation when the database opens.
 */
package com.fendefen.unzip.dal;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
    // Cached data access object. It is volatile so that the unlocked read in JobAccessObject sees
    // an instance fully built by another thread under the lock.
    private volatile JobDataAccessObject _jobDataAccessObject;

    @Override
    public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // The delegate is created with schema version 1. The first string after it equals the hash
        // written into room_master_table in createAllTables, so the two must change together.
        RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // ID is the primary key and the only lookup key. Booleans are stored as INTEGER 0
                // or 1 and Progress as REAL, which matches how the data access object binds and
                // reads them.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Job` (`ID` TEXT NOT NULL, `Type` TEXT, `StartTimestamp` INTEGER NOT NULL, `EndTimestamp` INTEGER NOT NULL, `InProgress` INTEGER NOT NULL, `Progress` REAL NOT NULL, `Success` INTEGER NOT NULL, `OutputParents` TEXT, `OutputChildren` TEXT, `Input` TEXT, `Message` TEXT, `RequiresPassword` INTEGER NOT NULL, PRIMARY KEY(`ID`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // INSERT OR REPLACE keeps a single row in the master table, so recreating the
                // tables overwrites the stored hash instead of adding another row.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'ac90eadaf2b8f7fd8674e69fc0bded81')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Only Job is dropped; the master table stays. Each registered callback is then
                // told that a destructive migration happened.
                _db.execSQL("DROP TABLE IF EXISTS `Job`");
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        ((RoomDatabase.Callback) mCallbacks.get(_i)).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase _db) {
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        ((RoomDatabase.Callback) mCallbacks.get(_i)).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // The connection is stored first, so the invalidation tracker setup and the
                // callbacks below work against the opened database.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        ((RoomDatabase.Callback) mCallbacks.get(_i)).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // Expected shape of Job. Each Column gives the name, the type, a not-null flag,
                // the primary-key position (1 for ID, 0 for every other column) and no default
                // value. The map capacity of 12 equals the column count.
                final HashMap<String, TableInfo.Column> _columnsJob = new HashMap<String, TableInfo.Column>(12);
                _columnsJob.put("ID", new TableInfo.Column("ID", "TEXT", true, 1, null, 1));
                _columnsJob.put("Type", new TableInfo.Column("Type", "TEXT", false, 0, null, 1));
                _columnsJob.put("StartTimestamp", new TableInfo.Column("StartTimestamp", "INTEGER", true, 0, null, 1));
                _columnsJob.put("EndTimestamp", new TableInfo.Column("EndTimestamp", "INTEGER", true, 0, null, 1));
                _columnsJob.put("InProgress", new TableInfo.Column("InProgress", "INTEGER", true, 0, null, 1));
                _columnsJob.put("Progress", new TableInfo.Column("Progress", "REAL", true, 0, null, 1));
                _columnsJob.put("Success", new TableInfo.Column("Success", "INTEGER", true, 0, null, 1));
                _columnsJob.put("OutputParents", new TableInfo.Column("OutputParents", "TEXT", false, 0, null, 1));
                _columnsJob.put("OutputChildren", new TableInfo.Column("OutputChildren", "TEXT", false, 0, null, 1));
                _columnsJob.put("Input", new TableInfo.Column("Input", "TEXT", false, 0, null, 1));
                _columnsJob.put("Message", new TableInfo.Column("Message", "TEXT", false, 0, null, 1));
                _columnsJob.put("RequiresPassword", new TableInfo.Column("RequiresPassword", "INTEGER", true, 0, null, 1));
                final HashSet _foreignKeysJob = new HashSet(0);
                final HashSet _indicesJob = new HashSet(0);
                final TableInfo _infoJob = new TableInfo("Job", _columnsJob, _foreignKeysJob, _indicesJob);
                final TableInfo _existingJob = TableInfo.read(_db, "Job");
                // Any difference from the table read off disk, in columns, types, nullability or
                // key, fails validation. The message then shows both the expected and the found
                // descriptions.
                if (!_infoJob.equals(_existingJob)) {
                    return new RoomOpenHelper.ValidationResult(false, "Job(com.fendefen.unzip.models.Job).\n"
                            + " Expected:\n" + _infoJob + "\n"
                            + " Found:\n" + _existingJob);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "ac90eadaf2b8f7fd8674e69fc0bded81", "328c7807237e96f4b4c37f7c803d8295");
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
                .name(config.name)
                .callback(_openCallback)
                .build();
        return config.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    public InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // Only the Job table is tracked for invalidation, with no shadow tables and no views.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Job");
    }

    @Override
    public void clearAllTables() {
        // Deleting every row is blocking work and is refused on the main thread.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `Job`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // After the delete, a full WAL checkpoint and a VACUUM shrink the file. VACUUM is
            // skipped while an outer transaction is still open, because SQLite does not allow it
            // inside a transaction.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        // The job data access object declares no converters, so its list here is empty.
        _typeConvertersMap.put(JobDataAccessObject.class, JobDataAccessObject_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
        return _autoMigrationSpecsSet;
    }

    @Override
    public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
        // No automatic migrations are declared, so this list is always empty.
        return Arrays.asList(new Migration[0]);
    }

    @Override
    public JobDataAccessObject JobAccessObject() {
        // Double-checked locking. The fast path skips the lock once the object exists. The second
        // null check inside the lock makes two racing threads still share one instance.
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
