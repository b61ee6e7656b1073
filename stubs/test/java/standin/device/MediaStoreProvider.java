// Stand-in for the device's media store (authority "media"): MediaStore's files table in SQLite,
// kept in step with the files under the emulated external storage before each query, as the
// media scanner keeps it, and filled by inserts of a path as MediaStore's own insert does.
package standin.device;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.provider.MediaStore.Files.FileColumns;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class MediaStoreProvider extends ContentProvider {
    public static final String AUTHORITY = "media";
    private SQLiteDatabase database;

    @Override
    public boolean onCreate() {
        database = SQLiteDatabase.create(null);
        database.execSQL("CREATE TABLE files (" + FileColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + FileColumns.DATA + " TEXT UNIQUE, "
                + FileColumns.DISPLAY_NAME + " TEXT, " + FileColumns.MIME_TYPE + " TEXT, " + FileColumns.SIZE + " INTEGER, "
                + FileColumns.DATE_ADDED + " INTEGER, " + FileColumns.DATE_MODIFIED + " INTEGER, " + FileColumns.PARENT + " INTEGER, "
                + FileColumns.RELATIVE_PATH + " TEXT, " + FileColumns.VOLUME_NAME + " TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, Bundle queryArgs, CancellationSignal signal) {
        scan();
        Bundle args = queryArgs != null ? queryArgs : Bundle.EMPTY;
        String sort = args.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER);
        if (sort == null && args.containsKey(ContentResolver.QUERY_ARG_SORT_COLUMNS)) sort = ContentResolver.createSqlSortClause(args);
        String limit = args.containsKey(ContentResolver.QUERY_ARG_LIMIT) ? String.valueOf(args.getInt(ContentResolver.QUERY_ARG_LIMIT)) : null;
        String selection = args.getString(ContentResolver.QUERY_ARG_SQL_SELECTION);
        String[] selectionArgs = args.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS);
        // Every URI reads the one files table, so a collection URI such as images returns all
        // files, while MediaStore limits each collection to its media type.
        if (uri.getPathSegments().size() > 2) {
            selection = "_id = " + ContentUris.parseId(uri) + (selection == null ? "" : " AND (" + selection + ")");
        }
        return database.query("files", projection, selection, selectionArgs, null, null, sort, limit);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = describe(new File(values.getAsString(FileColumns.DATA)));
        row.putAll(values);
        long id = database.insertWithOnConflict("files", null, row, SQLiteDatabase.CONFLICT_REPLACE);
        return ContentUris.withAppendedId(uri, id);
    }

    /** The app never updates or deletes media rows; the scan drops rows of files that are gone. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // MediaStore changes the matching rows and returns their count, but here nothing changes
        // and the count is always 0.
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // MediaStore removes matching rows and their files, but this removes neither.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // MediaStore gives the MIME type of the item or collection, but this always gives null.
        return null;
    }

    /** The row the media scanner writes for a file. */
    private static ContentValues describe(File file) {
        ContentValues row = new ContentValues();
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        String parent = file.getParent() == null ? "" : file.getParent();
        row.put(FileColumns.DATA, file.getAbsolutePath());
        row.put(FileColumns.DISPLAY_NAME, file.getName());
        row.put(FileColumns.MIME_TYPE, file.isDirectory() ? null : ExternalStorageProvider.mimeType(file.getName()));
        row.put(FileColumns.SIZE, file.isDirectory() ? 0 : file.length());
        row.put(FileColumns.DATE_ADDED, file.lastModified() / 1000);
        row.put(FileColumns.DATE_MODIFIED, file.lastModified() / 1000);
        row.put(FileColumns.RELATIVE_PATH, parent.startsWith(root) ? parent.substring(root.length()).replaceFirst("^/", "") + "/" : null);
        row.put(FileColumns.VOLUME_NAME, "external_primary");
        return row;
    }

    /** Brings the table in step with the files: new ones are added, gone ones dropped. */
    private void scan() {
        Set<String> known = new HashSet<>();
        try (Cursor rows = database.query("files", new String[]{FileColumns.DATA}, null, null, null, null, null)) {
            while (rows.moveToNext()) {
                String path = rows.getString(0);
                if (new File(path).exists()) known.add(path);
                else database.delete("files", "_data = ?", new String[]{path});
            }
        }
        walk(Environment.getExternalStorageDirectory(), known);
    }

    private void walk(File folder, Set<String> known) {
        File[] children = folder.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (!known.contains(child.getAbsolutePath())) database.insert("files", null, describe(child));
            if (child.isDirectory()) walk(child, known);
        }
    }
}
