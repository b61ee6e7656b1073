/*
 * Runs a text search off the main thread through Android's AsyncTask. doInBackground reads the
 * first SearchTaskParams and passes the context, path and search text to the SearchHelper
 * singleton. onPostExecute then sends the resulting string to Flutter as "onSearchDone" on the
 * search MethodChannel. If no channel is registered, the result is dropped.
 */
package com.fendefen.unzip;

import android.content.Context;
import android.os.AsyncTask;

import com.fendefen.unzip.helpers.MethodChannelHelper;
import com.fendefen.unzip.helpers.SearchHelper;

import io.flutter.plugin.common.MethodChannel;

public class SearchAsyncTask extends AsyncTask<SearchTaskParams, Integer, String> {

    private Context mContext;

    public SearchAsyncTask(Context context) {
        mContext = context;
    }


    /**
     * Also keeps the last result on the task.
     */
    String content = "";

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    public String doInBackground(SearchTaskParams... params) {

        // Only the first argument is read, so execute must receive at least one.
        SearchTaskParams searchTaskParams = params[0];
        String path = searchTaskParams.path;
        String search = searchTaskParams.search;

        content = SearchHelper.getInstance().Search(mContext, path, search);
        return content;
    }

    @Override
    public void onPostExecute(String result) {

        super.onPostExecute(result);
        MethodChannel searchChannel = MethodChannelHelper.getInstance().getSearchChannel();
        // The channel comes from a shared helper and may be absent; the null check avoids invoking
        // a method on it.
        if (searchChannel != null) {
            searchChannel.invokeMethod("onSearchDone", result);
        }
    }

    @Override
    public void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }
}
