/*
 * Dispatches broadcasts by action string. The four stop actions each set a static cancel or close
 * flag on the matching service class: ArchiveService, ExtractService, FileService or
 * BrowseService. The job and browse actions forward the string stored under the job extra to the
 * Flutter UI channel as updateJobDetails or updateBrowseDetails. Unknown actions are ignored.
 */
package com.fendefen.unzip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;

import com.fendefen.unzip.helpers.MethodChannelHelper;

import io.flutter.plugin.common.MethodChannel;

public class BackgroundReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The browse stop action is matched through BrowseService.actionStop; the other stop
        // actions are literal strings here, so they must match the strings those services put in
        // their own stop intents.
        if ("com.fendefen.unzip.archive.action.stop".equals(intent.getAction())) {
            ArchiveService.cancelRequested = true;
        }
        else if ("com.fendefen.unzip.extract.action.stop".equals(intent.getAction())) {
            ExtractService.cancelRequested = true;
        }
        else if ("com.fendefen.unzip.files.action.stop".equals(intent.getAction())) {
            FileService.closeRequested = true;
        }
        else if (BrowseService.actionStop.equals(intent.getAction())) {
            BrowseService.closeRequested = true;
        }
        else if ("com.fendefen.unzip.broadcast.job".equals(intent.getAction())) {
            // Without extras there is nothing to forward, and the broadcast is dropped.
            BaseBundle bundle = intent.getExtras();
            if (bundle != null) {
                MethodChannel channel = MethodChannelHelper.getInstance().getUIChannel();
                // When no UI channel is registered, the update is lost rather than queued.
                if (channel != null) {
                    channel.invokeMethod("updateJobDetails", bundle.getString("com.fendefen.unzip.extra.job"));
                }
            }
        }
        else if ("com.fendefen.unzip.broadcast.browse".equals(intent.getAction())) {
            BaseBundle bundle = intent.getExtras();
            if (bundle != null) {
                MethodChannel channel = MethodChannelHelper.getInstance().getUIChannel();
                if (channel != null) {
                    // The browse broadcast reads the same job extra key as the job broadcast.
                    channel.invokeMethod("updateBrowseDetails", bundle.getString("com.fendefen.unzip.extra.job"));
                }
            }
        }
    }
}
