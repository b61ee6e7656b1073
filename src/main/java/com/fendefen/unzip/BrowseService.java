/*
 * Lists an archive's contents inside a foreground IntentService. start() queues an intent carrying
 * the job id, input URI and password. onHandleIntent posts an ongoing notification with a cancel
 * action, then browse() asks the native compression manager for the archive contents. The outcome
 * is recorded in a Job, serialized with Gson and posted on the main thread to the Flutter UI
 * channel as updateBrowseDetails, once when the browse starts and once when it ends. Cancelling
 * goes through the static closeRequested flag, which BackgroundReceiver sets when the
 * notification's stop action fires.
 */
package com.fendefen.unzip;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.room.Room;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import com.fendefen.unzip.dal.AppDatabase;
import com.fendefen.unzip.helpers.FileUtil;
import com.fendefen.unzip.helpers.MethodChannelHelper;
import com.fendefen.unzip.helpers.PendingIntentHelper;
import com.fendefen.unzip.models.Job;
import com.fendefen.unzip.nativeCompression.NativeCompressionManager;
import com.fendefen.unzip.nativeCompression.models.NativeBrowseResult;

import io.flutter.plugin.common.MethodChannel;

import org.json.JSONArray;

public class BrowseService extends IntentService {

    /**
     * Used as the foreground notification id, as the notification channel id once turned into a
     * string, and as the request code of the open-app PendingIntent.
     */
    public static final int NotificationID = 94491;
    public static final int NotificationSuccessID = 94492;
    public static final int NotificationErrorID = 94493;

    NotificationCompat.Builder notificationBuilder;
    NotificationManager notificationManager;

    private int progressIntervalMilliSeconds = 200;
    private long lastProgressUpdate = 0;

    private Job job;
    private AppDatabase appDatabase;
    
    /**
     * serializeNulls keeps null Job fields as explicit keys in the JSON sent to the UI.
     */
    Gson gson = new GsonBuilder().serializeNulls().create();
    String inputPath;
    /**
     * Replaced by the native listing on success; its text becomes job.OutputChildren.
     */
    JSONArray result = new JSONArray();

    public static final String actionStart = "com.fendefen.unzip.browse.action.start";
    private static final String extraInput = "com.fendefen.unzip.browse.extra.input";
    private static final String extraPassword = "com.fendefen.unzip.browse.extra.password";
    private static final String extraId = "com.fendefen.unzip.browse.extra.id";

    /**
     * Public so that BackgroundReceiver can match it against incoming broadcasts.
     */
    public static final String actionStop = "com.fendefen.unzip.browse.action.stop";

    /**
     * Static, so it is shared by every instance. The stop action in BackgroundReceiver sets it,
     * and onHandleIntent clears it once a browse ends. It is read only after GetArchiveContents
     * returns, so a stop during the native call takes effect only once that call finishes.
     */
    public static volatile boolean closeRequested = false;

    public BrowseService() {
        // IntentService handles queued intents one at a time on a single worker thread, so
        // overlapping start() calls run in turn.
        super("BrowseService");
    }


    @Override
    public void onHandleIntent(Intent intent) {
        if (intent != null) {
            appDatabase = Room.databaseBuilder(this, AppDatabase.class, AppDatabase.Name).build();
            final String action = intent.getAction();
            if (actionStart.equals(action)) {
                final String input = intent.getStringExtra(extraInput);
                final String id = intent.getStringExtra(extraId);
                final String password = intent.getStringExtra(extraPassword);
                moveToForeground();
                browse(id, input, password);
                // Cleared after each browse, so a stop aimed at this job does not cancel the next
                // queued one.
                closeRequested = false;
            }
        }
    }


    @Override
    public void onDestroy() {
        try {
            // notificationManager is set only in moveToForeground, so it is null if no start
            // intent was handled; the catch absorbs that case.
            notificationManager.cancel(NotificationID);
        }
        catch (Exception ex) {
        }
        super.onDestroy();
    }

    private void moveToForeground() {
        Intent cancelIntent = new Intent(this, BackgroundReceiver.class);
        cancelIntent.setAction(actionStop);
        // Tapping the cancel action broadcasts actionStop to BackgroundReceiver, which sets
        // closeRequested.
        PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(this, 0, cancelIntent, PendingIntentHelper.getImmutable(0));

        // Open MainActivity
        Intent openIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, NotificationID, openIntent, PendingIntentHelper.getImmutable(PendingIntent.FLAG_UPDATE_CURRENT));

        // Indeterminate progress, since browse never reports a percentage; the channel id matches
        // the channel created below.
        notificationBuilder = new NotificationCompat.Builder(this, NotificationID + "")
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(AppResources.string.browseServiceNotificationCancel), cancelPendingIntent)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setContentTitle(getString(AppResources.string.browseServiceNotificationTitle))
                .setProgress(100, 0, true)
                .setSmallIcon(AppResources.drawable.ic_notification)
                .setOnlyAlertOnce(true);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = notificationBuilder.build();

        // Creating a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            InitializerBase.initialize();
            NotificationChannel channel = new NotificationChannel(NotificationID + "", getString(AppResources.string.openServicesChannelTitle), NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(getString(AppResources.string.openServicesChannelDescription));
            // Create the channel
            notificationManager.createNotificationChannel(channel);
        }

        try {
            // If this fails, the browse still runs, just without foreground status.
            startForeground(NotificationID, notification);
        }
        catch (Exception ex) {
            // Failures to start in the foreground are ignored
        }
    }

    /**
     * Returns at once; the work happens later on the service's worker thread.
     */
    public static void start(Context context, String id, String input, String password) {
        Intent intent = new Intent(context, BrowseService.class);
        intent.setAction(actionStart);
        intent.putExtra(extraId, id);
        intent.putExtra(extraInput, input);
        intent.putExtra(extraPassword, password);

        context.startService(intent);
    }

    private void browse(String jobId, String inputUriString, String password) {
        this.inputPath = inputUriString;

        // create the job object
        job = new Job();
        job.ID = jobId;
        job.Type = "Browse";
        job.StartTimestamp = System.currentTimeMillis();
        job.EndTimestamp = 0;
        job.InProgress = true;
        job.Success = false;
        job.Input = inputUriString;
        job.Message = "";
        // -1 marks progress as unknown. The Message set here is immediately replaced by the file
        // name from the URI.
        job.Progress = -1;
        job.Message = FileUtil.getFileName(Uri.parse(inputPath), this);
        // The first push lets the UI show the job before the native call, which may take a while.
        pushJobToUI();

        try {
            NativeBrowseResult browseResult = new NativeCompressionManager(this)
                .GetArchiveContents(this, inputUriString, password);

            // The flag is checked only after the native call returns, and it takes priority over
            // whatever result code came back.
            if (closeRequested) {
                error(getApplicationContext().getString(AppResources.string.browseServiceMessageCancelled));
                return;
            }

            // 0 means success and -88 means the password was wrong; any other code is turned into
            // a message by messageForResultCode.
            if (browseResult.ResultCode == 0) {
                this.result = browseResult.Content;
                success();
            } else if (browseResult.ResultCode == -88) {
                wrongPassword();
            } else {
                String msg = messageForResultCode(browseResult.ResultCode);
                error(msg);
            }
        }
        catch (Exception ex) {
            String msg = ex.getMessage();
            // An exception without a message falls back to the generic unable-to-read text.
            if (msg == null || msg.isEmpty()) {
                msg = getApplicationContext().getString(AppResources.string.browseServiceUnableToReadFile);
            }
            error(msg);
        }
    }

    /**
     * ERROR_MISSING_VOLUME gives the missing-volume text, -2 unsupported type, and 255 cancelled;
     * any other code, such as 7, falls through to the generic unable-to-read text.
     */
    private String messageForResultCode(int resultCode) {
        switch (resultCode) {
            case NativeCompressionManager.ERROR_MISSING_VOLUME:
                return getApplicationContext().getString(AppResources.string.browseServiceMissingVolume);
            case -2:
                return getApplicationContext().getString(AppResources.string.browseServiceUnsupportedFileType);
            case 255:
                return getApplicationContext().getString(AppResources.string.browseServiceMessageCancelled);
            default:
                return getApplicationContext().getString(AppResources.string.browseServiceUnableToReadFile);
        }
    }

    private void success() {
        job.InProgress = false;
        job.Success = true;
        // Message still holds the file name, because only error() overwrites it.
        job.Progress = 100.0;

        job.EndTimestamp = System.currentTimeMillis();
        job.OutputChildren = result.toString();

        pushJobToUI();
        // IntentService stops itself once its intent queue is empty.
    }

    private void error(String message) {
        job.InProgress = false;
        job.Success = false;
        job.EndTimestamp = System.currentTimeMillis();
        // Replaces the file name with the error text; Progress stays at -1.
        job.Message = message;
        pushJobToUI();
    }

    private void wrongPassword() {
        job.InProgress = false;
        job.Success = false;
        // Message keeps the file name, and RequiresPassword tells the UI to ask for a password
        // rather than show an error.
        job.RequiresPassword = true;
        job.EndTimestamp = System.currentTimeMillis();
        pushJobToUI();
    }

    private void pushJobToUI() {
        // Serialized on the worker thread before posting, so the JSON captures the job as it is
        // now, even if the job changes before the main thread runs the post.
        final String json = gson.toJson(job);
        // Flutter's MethodChannel.invokeMethod must run on the platform (main) thread, hence the
        // main-looper Handler.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            MethodChannel channel = MethodChannelHelper.getInstance().getUIChannel();
            // With no UI channel registered, the update is dropped.
            if (channel != null) {
                // Push data to UI flutter engine
                channel.invokeMethod("updateBrowseDetails", json);
            }
        });
    }
}
