/*
 * Runs a media or recent-files query off the main thread and sends its text result to the Flutter
 * file-query channel. doInBackground chooses the helper by the type in its first argument.
 * onPostExecute runs on the main thread and passes the result as onFileQueryDone when a channel is
 * registered.
 */
package com.fendefen.unzip;

import android.content.Context;
import android.os.AsyncTask;

import com.fendefen.unzip.helpers.FileQueryHelper;
import com.fendefen.unzip.helpers.MethodChannelHelper;
import com.fendefen.unzip.helpers.RecentFileHelper;

import io.flutter.plugin.common.MethodChannel;

public class FileQueryAsyncTask extends AsyncTask<String, Integer, String> {

    private Context mContext;
    String content = "";

    public FileQueryAsyncTask(Context context) {
        this.mContext = context;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    public String doInBackground(String... list) {
        // An unrecognized type leaves content empty, so an empty string is sent.
        String type = list[0];
        switch (type) {
            case "recent":
                content = new RecentFileHelper().getFilesByModifiedDate(mContext);
                break;
            case "image":
            case "video":
            case "audio":
            case "archive" :
                content = new FileQueryHelper().getFilesForMimeType(mContext, type);
                break;
        }

        return content;
    }

    @Override
    public void onPostExecute(String s) {
        super.onPostExecute(s);
        MethodChannel fileQueryChannel = MethodChannelHelper.getInstance().getFileQueryChannel();
        if (fileQueryChannel != null) {
            fileQueryChannel.invokeMethod("onFileQueryDone", s);
        }
    }

    @Override
    public void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
    }
}
