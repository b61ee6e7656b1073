/*
 * Builds the list of recent files off the main thread and sends it to the Flutter side.
 * doInBackground asks RecentFileHelper for files ordered by modified date, and onPostExecute
 * passes the resulting string over the recent method channel as "onRecentQueryDone". The execute
 * arguments are ignored.
 */
package com.fendefen.unzip;

import android.content.Context;
import android.os.AsyncTask;

import com.fendefen.unzip.helpers.MethodChannelHelper;
import com.fendefen.unzip.helpers.RecentFileHelper;

import io.flutter.plugin.common.MethodChannel;

public class RecentFileAsyncTask extends AsyncTask<String, Integer, String> {

    private Context mContext;
    String content = "";

    public RecentFileAsyncTask(Context context) {
        mContext = context;
    }

    @Override
    protected String doInBackground(String... strings) {
        RecentFileHelper recentFileHelper = new RecentFileHelper();

        // The result is also kept in the content field as well as being returned.
        content = recentFileHelper.getFilesByModifiedDate(mContext);
        return content;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);

        MethodChannel channel = MethodChannelHelper.getInstance().getRecentChannel();
        // If no recent channel has been registered yet, the result is dropped without notice.
        if (channel != null) {
            channel.invokeMethod("onRecentQueryDone", s);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progressValue) {
        super.onProgressUpdate(progressValue);
    }
}
