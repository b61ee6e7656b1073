/*
 * Queries the Android MediaStore files table on the external volume and turns its rows into data
 * for the app. GetQueriedFiles keeps rows whose DATA path contains a given substring and returns a
 * JSON array string with one object per row. Each object combines the stored size, date and MIME
 * type with details from File and ArchiveFormat. GetRecentFiles walks non-empty rows modified in
 * the last thirty days, newest first, up to a limit. UpdateFile inserts a path into the store, and
 * getPath resolves a content Uri back to its DATA path. The methods keep no state between calls.
 */
package com.fendefen.unzip.helpers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.fendefen.unzip.models.ArchiveFormat;

import java.io.File;
import java.util.Calendar;

import fileutils.FileExtensions;

import org.json.JSONArray;
import org.json.JSONObject;

public class MediaQueryHelper
{
    //region DATA ARRAY
    public static String GetQueriedFiles(Context context, String selectionPath, String selectionName)
    {
        Uri fileUri;
        Uri selectionUri = Uri.parse(selectionPath);
        // VOLUME_EXTERNAL_PRIMARY exists only from Android 10 (Q), so earlier releases fall back
        // to the generic external volume constant.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q)
            fileUri = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        else
            fileUri = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL);

        // The loop reads each of these four columns by name, so any column it uses must stay in
        // this projection.
        String[] projection = new String[] {MediaStore.Files.FileColumns.DATE_MODIFIED,  MediaStore.Files.FileColumns.SIZE, MediaStore.Files.FileColumns.DATA, MediaStore.MediaColumns.MIME_TYPE};

        // "LIKE '%foo%'" => "foo of any length between start and end"
        // so we have to use a bind argument and include the "%" in the arg :(
        String selection = (selectionPath.isEmpty()) ? null : (MediaStore.Files.FileColumns.DATA) + " LIKE ?";
        // The wildcards wrap the whole argument, so a selectionPath of "/Download" matches a DATA
        // value such as "/storage/emulated/0/Download/a.zip". An empty selectionPath leaves both
        // selection and args null, and every row is returned.
        String[] selectionArgs = (selectionPath.isEmpty()) ? null : new String[]{"%"+selectionPath+"%"};

        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(fileUri, projection,selection, selectionArgs, null);

        JSONArray infoOfMediaFiles = new JSONArray();
        // A null cursor from the provider simply yields an empty array, "[]".
        while (cursor != null && cursor.moveToNext())
        {
            String file_path = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
            long dateModifiedMilliseconds = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED));
            String mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE));
            long fileSize = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE));
            // MIME_TYPE may be null, and an empty string is passed on instead to format detection
            // and to the formatMime key.
            if(mimeType == null)
                mimeType = "";
            JSONObject fileInfo = new JSONObject();
            try
            {
                File file = new File(file_path);
                // The format is decided from both the path and the MIME type, and the archive
                // flags below are all derived from that one value.
                ArchiveFormat format = ArchiveFormat.GetArchiveFormatFromPath(file_path, mimeType);
                fileInfo.put("isDirectory", file.isDirectory());
                fileInfo.put("displayName", file.getName());
                fileInfo.put("path", file_path);
                fileInfo.put("formatName", format.Name);
                fileInfo.put("formatMime", mimeType);
                fileInfo.put("isArchive", format.IsArchive);
                fileInfo.put("isArchiver", ArchiveFormat.IsArchiver(format));
                fileInfo.put("isCompressor", ArchiveFormat.IsCompressor(format));
                fileInfo.put("extractsToSingleFile", ArchiveFormat.ExtractsToSingleFile(format));
                // For a directory, size holds the number of its direct entries rather than bytes.
                // For a file, the stored SIZE column in bytes is used.
                if(file.isDirectory())
                    fileInfo.put("size", file.listFiles().length);
                else
                    fileInfo.put("size", fileSize);
                // This is the raw DATE_MODIFIED value, which MediaStore records in seconds since
                // the epoch.
                fileInfo.put("modifiedDate", dateModifiedMilliseconds);
                fileInfo.put("extension", FileExtensions.getExtension(file_path));
            }
            catch (Exception ignored) { }
            // The object is appended even when a step inside the try threw, so it may carry only
            // the keys set before that point.
            infoOfMediaFiles.put(fileInfo);
        }
        if (cursor != null) cursor.close();
        // The rows come in provider order because no sort order is requested.
        return infoOfMediaFiles.toString();
    }
    public static void GetRecentFiles(Context context, int amount)
    {
        Uri fileUri;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q)
            fileUri = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        else
            fileUri = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL);

        //Filter by non-empty files modified within the last thirty days.
        String selection = MediaStore.Files.FileColumns.SIZE + "> ? AND " + MediaStore.Files.FileColumns.DATE_MODIFIED + ">= ?";
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -30);
        // DATE_MODIFIED is in seconds, so the cutoff in milliseconds is divided by 1000; for
        // example, 5,000 ms becomes "5". The first argument requires SIZE to exceed 0.
        String[] selectionArgs = new String[]{"0", "" + (calendar.getTimeInMillis() / 1000)};

        //Sort by modification date, newest first; the loop below stops after amount rows.
        String sortOrder = MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC";

        ContentResolver contentResolver = context.getContentResolver();
        // A null projection fetches every column, and the loop then reads the columns it needs by
        // name.
        Cursor cursor = contentResolver.query(fileUri,null,selection, selectionArgs, sortOrder);

        int fileCount = 0;
        // The count check comes after moveToNext, so an amount of 0 or less runs the body no
        // times, while an amount of 5 reads at most the five newest rows.
        while (cursor != null && cursor.moveToNext() && fileCount < amount)
        {
            String id = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID));
            String displayName = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME));
            String file_path = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
            long dateModifiedMilliseconds = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED));
            String mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE));
            long fileSize = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE));
            fileCount++;
        }
        if (cursor != null) cursor.close();
    }
    //endregion

    //Registers a file path with the media store.
    public void UpdateFile(Context context, String path)
    {
        Uri contentUri;
        try
        {
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.Files.FileColumns.DATA, path);
            // On Android 10 and later, a path under the primary external storage directory goes to
            // that volume's table. Any other path, or any older release, uses the generic external
            // volume.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && path.startsWith(Environment.getExternalStorageDirectory().getPath()))
                contentUri = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            else
                contentUri = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL);
            ContentResolver resolver = context.getContentResolver();
            // Any exception from setup or the insert is swallowed, so the caller gets no sign of
            // failure.
            resolver.insert(contentUri, contentValues);
        }
        catch (Exception ignored) { }
    }
    public static String getPath(Uri uri, Context context) {
        String[] projection = {MediaStore.Files.FileColumns.DATA};
        Cursor cursor = context
            .getContentResolver()
            .query(uri, projection, null, null, null);
        // Returns the DATA column of the first row, or null when the query yields no cursor or no
        // row.
        if (cursor == null) return null;
        // getColumnIndexOrThrow throws IllegalArgumentException if the provider does not expose
        // the DATA column.
        int column_index = cursor
            .getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);

        String s = cursor.moveToFirst() ? cursor.getString(column_index) : null;
        cursor.close();
        return s;
    }
}
