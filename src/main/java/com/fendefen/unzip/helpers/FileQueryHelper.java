package com.fendefen.unzip.helpers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.fendefen.unzip.models.ArchiveFormat;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;

import fileutils.FileExtensions;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds a JSON list of the MediaStore files of one category (image, video, audio or archive),
 * newest first. Each entry is also pushed to the Flutter file-query channel as it is built.
 */
public class FileQueryHelper {

    /**
     * Returns the JSON array text. Images, videos and audio are picked by MIME type; archives by
     * the archive format of their name and MIME type.
     */
    public String getFilesForMimeType(Context context, String category) {
        JSONArray list = new JSONArray();
        boolean archives = "archive".equals(category);
        Uri queryUri = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL);
        String selection = MediaStore.Files.FileColumns.MIME_TYPE + (archives ? " IS NOT NULL" : " LIKE ?");
        String[] selectionArgs = archives ? null : new String[]{category + "/%"};
        Cursor cursor = context.getContentResolver().query(queryUri, null, selection, selectionArgs,
                MediaStore.Files.FileColumns.DATE_ADDED + " DESC");
        if (cursor == null)
            return list.toString();
        while (cursor.moveToNext()) {
            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
            long mSec = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_ADDED)) * 1000;
            String mime = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE));
            long size = FileUtil.sizeOrFileLength(cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE)), path);
            ArchiveFormat format = ArchiveFormat.GetArchiveFormatFromPath(path, mime);
            File f = new File(path);
            if (f.isDirectory() || (archives && !format.IsArchive))
                continue;
            JSONObject obj = new JSONObject();
            try {
                obj.put("path", path);
                obj.put("isDirectory", false);
                obj.put("displayName", f.getName());
                obj.put("formatName", format.Name);
                obj.put("displayPath", path);
                obj.put("formatMime", mime == null ? "" : mime);
                obj.put("isArchive", format.IsArchive);
                obj.put("isArchiver", ArchiveFormat.IsArchiver(format));
                obj.put("isCompressor", ArchiveFormat.IsCompressor(format));
                obj.put("extractsToSingleFile", ArchiveFormat.ExtractsToSingleFile(format));
                obj.put("size", size);
                obj.put("modifiedDate", mSec);
                obj.put("extension", FileExtensions.getExtension(path));
            } catch (Exception e) {
                // the partly filled entry is still sent, as RecentFileHelper does
            }
            list.put(obj);
            new Handler(Looper.getMainLooper()).post(() -> {
                MethodChannel channel = MethodChannelHelper.getInstance().getFileQueryChannel();
                if (channel != null)
                    channel.invokeMethod("onFileQueryResult", obj.toString());
            });
        }
        cursor.close();
        return list.toString();
    }
}
