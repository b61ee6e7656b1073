/*
 * Runs archive-creation jobs one intent at a time on the IntentService worker thread. A job either
 * compresses the given input paths or converts an archive, by extracting it to a temp folder and
 * compressing the extracted top-level entries. Each job is a Job row in a Room database, and it is
 * sent to Flutter as JSON after every state change; a foreground notification shows progress,
 * success or error. The native manager reports progress and polls for cancellation through an
 * UpdateCallback, and the polls answer E_ABORT while the static cancelRequested flag is set.
 * moveToForeground and startJob must run before runArchive, success or error, because these use
 * the notification fields and the job they create.
 */
package com.fendefen.unzip;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.room.Room;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import com.fendefen.unzip.dal.AppDatabase;
import com.fendefen.unzip.helpers.DocumentTreeHelper;
import com.fendefen.unzip.helpers.MethodChannelHelper;
import com.fendefen.unzip.helpers.PathHelper;
import com.fendefen.unzip.helpers.PendingIntentHelper;
import com.fendefen.unzip.helpers.StringHelper;
import com.fendefen.unzip.models.ArchiveFormat;
import com.fendefen.unzip.models.Job;
import com.fendefen.unzip.nativeCompression.NativeCompressionManager;
import com.fendefen.unzip.nativeCompression.callbacks.SimpleExtractCallback;
import com.fendefen.unzip.nativeCompression.callbacks.UpdateCallback;
import com.fendefen.unzip.nativeCompression.models.NativeExtractResult;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.ArrayList;

public class ArchiveService extends IntentService {

    // intent actions
    public static final String actionStart = "com.fendefen.unzip.archive.action.start";
    public static final String actionStartWithDocumentTree = "com.fendefen.unzip.archive.action.startdocumenttree";
    public static final String actionStop = "com.fendefen.unzip.archive.action.stop";
    public static final String actionSuccess = "com.fendefen.unzip.archive.action.success";
    public static final String actionError = "com.fendefen.unzip.archive.action.error";
    /**
     * NotificationID is used as the notification id, the channel id (through String.valueOf) and
     * the PendingIntent request code; the other two ids keep the success and error notifications
     * apart from the ongoing one.
     */
    public static final int NotificationID = 74491;
    public static final int NotificationSuccessID = 74492;
    public static final int NotificationErrorID = 74493;
    // parameters
    public static final String extraId = "com.fendefen.unzip.archive.extra.id";
    public static final String extraOutputFolder = "com.fendefen.unzip.archive.extra.OutputFolder";
    public static final String extraOutputFile = "com.fendefen.unzip.archive.extra.OutputFile";
    public static final String extraInput = "com.fendefen.unzip.archive.extra.input";
    public static final String extraPassword = "com.fendefen.unzip.archive.extra.password";
    public static final String extraFormat = "com.fendefen.unzip.archive.extra.format";
    public static final String extraLevel = "com.fendefen.unzip.archive.extra.level";
    public static final String extraZipAes = "com.fendefen.unzip.archive.extra.zipAes";
    public static final String extraEncryptNames = "com.fendefen.unzip.archive.extra.encryptNames";
    public static final String extraConvertSource = "com.fendefen.unzip.archive.extra.convertSource";
    public static final String extraSourcePassword = "com.fendefen.unzip.archive.extra.sourcePassword";
    /**
     * Returned from the break checks to tell the native operation to stop.
     */
    private static final long E_ABORT = 2147500036L;
    // Keeps track of if the service has a stop requested; cleared once a job ends
    public static volatile boolean cancelRequested = false;
    /**
     * Static holder for the callback, replaced by each runArchive call.
     */
    private static UpdateCallback callback;
    /**
     * Built anew for each intent in onHandleIntent and closed when that intent is done.
     */
    private AppDatabase appDatabase;
    private Job job;
    NotificationManager notificationManager;
    NotificationCompat.Builder notificationBuilder;
    String outputPath;
    private long startTime;
    private long endTime;
    /**
     * Minimum gap between notification and UI progress updates; updateProgress compares it against
     * lastProgressUpdate.
     */
    private int progressIntervalMilliSeconds = 100;
    private long lastProgressUpdate = 0;
    private StringHelper stringHelper = new StringHelper();
    /**
     * Holds the last non-empty message the native side reported; runArchive shows it when creation
     * fails for a reason other than cancellation or an unsupported format.
     */
    String errorMessage = "";
    /**
     * Filled by the callback's setTotal and setCompleted and read by updateProgress to compute the
     * percentage.
     */
    long totalBytes = 0;
    long completedBytes = 0;
    /**
     * serializeNulls makes null Job fields appear as explicit nulls in the JSON sent to Flutter.
     */
    Gson gson = new GsonBuilder().serializeNulls().create();


    public ArchiveService() {
        super("ArchiveService");
    }


    /**
     * Convenience overload: default CreateOptions and no conversion source, so the intent runs a
     * plain archive job.
     */
    public static void start(Context context, String id,
                             String[] input, String outputFolder, String outputFile, String format,
                             String password) {
        start(context, id, input, outputFolder, outputFile, format, password, new NativeCompressionManager.CreateOptions(), null, null);
    }

    /**
     * Static wrappers the anonymous callback uses to reach the private cancel and updateProgress
     * methods.
     */
    public static void cancelService(ArchiveService service) {
        service.cancel();
    }

    public static void refreshProgress(ArchiveService service) {
        service.updateProgress();
    }

    /**
     * Marks the job as cancelled, saves it and pushes it to the UI. It can run on every break poll
     * while cancellation is pending, and any exception, including one from a job that has not been
     * created yet, is ignored. runArchive later replaces Message through error().
     */
    private void cancel() {
        try {
            job.InProgress = false;
            job.Success = false;
            job.EndTimestamp = System.currentTimeMillis();
            job.Message = getString(R.string.archiveServiceMessageCancelled);
            appDatabase.JobAccessObject().update(job);

            pushJobToUI();
        } catch (Exception e) {
        }
    }

    private void convert(String id,
                         String outputFolder,
                         String outputFile,
                         String format,
                         String sourceFilePath,
                         String sourcePassword,
                         String targetPassword,
                         NativeCompressionManager.CreateOptions createOptions) {

        // The job records the source archive as its single input, not the temp files that are
        // compressed later.
        startJob(id, outputFolder, outputFile, new String[]{sourceFilePath});

        String tempFolder = PathHelper.GetTempFolder(this);
        try {
            // Extract source archive into the temp folder
            NativeCompressionManager nativeManager = new NativeCompressionManager(this);
            SimpleExtractCallback extractCallback = new ConvertExtractCallback();
            NativeCompressionManager.ExtractOptions extractOptions = new NativeCompressionManager.ExtractOptions();
            NativeExtractResult extractResult = nativeManager.ExtractArchive(
                    this, sourceFilePath, tempFolder, extractCallback, sourcePassword, extractOptions);

            // Cancellation is checked before the result code, so a stopped extraction is reported
            // as cancelled rather than as a failure.
            if (cancelRequested) {
                error(getString(R.string.extractServiceMessageCancelled));
                return;
            }

            // A result of -88 is treated as a password request: the row is deleted instead of
            // updated, no notification is posted, and the UI gets the job with RequiresPassword
            // set.
            if (extractResult.ResultCode == -88) {
                appDatabase.JobAccessObject().delete(job);
                job.InProgress = false;
                job.Success = false;
                job.RequiresPassword = true;
                job.EndTimestamp = System.currentTimeMillis();
                pushJobToUI();
                return;
            }

            if (extractResult.ResultCode != 0) {
                // The extraction callback's own error text is preferred; the generic convert
                // failure message is used only when it is null or empty.
                String ce = extractCallback.lastError;
                error(ce != null && !ce.isEmpty()
                        ? ce : getString(R.string.convertExtractFailed));
                return;
            }

            // Collect the top-level extracted entries as target inputs
            String[] tmpFiles = new File(tempFolder).list();
            if (tmpFiles == null) tmpFiles = new String[]{};
            String[] inputs = new String[tmpFiles.length];
            for (int i = 0; i < inputs.length; i++) {
                inputs[i] = new File(tempFolder, tmpFiles[i]).getAbsolutePath();
            }

            // Create target archive via runArchive (handles progress, success, etc.)
            runArchive(outputFolder, outputFile, format, inputs, targetPassword, createOptions);

        } finally {
            // Runs on every exit, including the early returns above, so the extracted temp files
            // are always removed; deletion errors are ignored.
            try {
                FileUtils.deleteDirectory(new File(tempFolder));
            } catch (Exception ignore) {
            }
        }
    }

    private void error(String message) {
        // A null or empty message falls back to the generic failure text.
        if (message == null || message.isEmpty()) {
            message = getString(R.string.archiveServiceMessageFailed);
        }
        job.InProgress = false;
        job.Success = false;
        job.EndTimestamp = System.currentTimeMillis();
        job.Message = message;
        // A failed database update is ignored, so the UI push below still happens.
        try {
            appDatabase.JobAccessObject().update(job);
        } catch (Exception ex) {
        }
        // No error notification is posted for a cancelled job; the job is still pushed to the UI
        // below.
        if (!cancelRequested) {
            // notify user
            Intent notificationIntent = new Intent(this, MainActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, NotificationID, notificationIntent, PendingIntentHelper.getImmutable(PendingIntent.FLAG_UPDATE_CURRENT));
            NotificationCompat.Builder nb = new NotificationCompat.Builder(this, String.valueOf(NotificationID))
                    .setContentIntent(pendingIntent)
                    .setContentTitle(getString(R.string.archiveServiceNotificationError))
                    .setContentText(message)
                    .setSmallIcon(R.drawable.ic_notification);
            nb.setColor(Color.WHITE);
            nb.setDefaults(Notification.DEFAULT_ALL);
            notificationManager.notify(NotificationErrorID, nb.build());
        }
        // refresh job view
        pushJobToUI();
    }

    /**
     * Only setTotal, setCompleted, the two break checks and addErrorMessage have an effect; all
     * the other methods do nothing and return 0.
     */
    private UpdateCallback getCallback() {
        return new UpdateCallback() {
            @Override
            public long setTotal(long total) {
                totalBytes = total;
                return 0;
            }

            @Override
            public long setCompleted(long completed) {
                completedBytes = completed;
                // Called on every native progress report; updateProgress applies the throttle.
                refreshProgress(ArchiveService.this);
                return 0;
            }

            @Override
            public long checkBreak() {
                if (cancelRequested) {
                    // Don't show a message here, because cancel()
                    // handles the UI feedback for canceled event.
                    cancelService(ArchiveService.this);
                    return E_ABORT; // this value will cancel the operation
                }
                return 0;
            }

            @Override
            public long setNumFiles(long numfiles) {
                return 0;
            }

            @Override
            public long startArchive(String prop1, boolean prop2) {
                return 0;
            }

            @Override
            public long getStream(String name, boolean isDir) {
                return 0;
            }

            @Override
            public void addErrorMessage(String message) {
                // Empty messages are ignored, so they never erase an earlier real message.
                if (message != null && !message.isEmpty()) {
                    errorMessage = message;
                }
            }

            @Override
            public long openCheckBreak() {
                if (cancelRequested) {
                    // Don't show a message here, because cancel()
                    // handles the UI feedback for canceled event.
                    cancelService(ArchiveService.this);
                    return E_ABORT; // this value will cancel the operation
                }
                return 0;

            }

            @Override
            public long setOperationResult(long error) {
                return 0;
            }

            @Override
            public long openSetCompleted(long files, long bytes) {
                return 0;
            }


            @Override
            public long setRatioInfo(long max, long complete) {
                return 0;
            }

            @Override
            public long scanProgress(long curDir, long curFile, String prop) {
                return 0;
            }


        };
    }

    /**
     * Handle action Start in the provided background thread with the provided
     * parameters.
     */
    public void archive(String id, String outputFolder, String outputFile, String format,
                        String[] input, String password) {
        archive(id, outputFolder, outputFile, format, input, password, new NativeCompressionManager.CreateOptions(), null);
    }

    private void moveToForeground() {

        // Put the service in the foreground, post notification
        int immutableFlag = PendingIntentHelper.getImmutable(PendingIntent.FLAG_UPDATE_CURRENT);
        // The notification's cancel action broadcasts actionStop to BackgroundReceiver.
        Intent cancelIntent = new Intent(this, BackgroundReceiver.class);
        cancelIntent.setAction(actionStop);
        PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(this, 0, cancelIntent, immutableFlag);
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, NotificationID, notificationIntent, PendingIntentHelper.getImmutable(immutableFlag));
        notificationBuilder = new NotificationCompat.Builder(this, String.valueOf(NotificationID))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.extractServiceCancel), cancelPendingIntent)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setContentTitle(getString(R.string.archiveServiceInitializing))
                .setProgress(100, 0, true)
                .setSmallIcon(R.drawable.ic_notification)
                .setOnlyAlertOnce(true);
        // Assigned here and used later by success, error, updateProgress and onDestroy, so this
        // method must run before those.
        notificationManager = (NotificationManager) getSystemService(
                NOTIFICATION_SERVICE);
        // build the Notification from the configuration above
        Notification notification = notificationBuilder.build();
        // for 26
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and later the channel has to exist before startForeground posts the
            // notification; its id matches the builder's channel id.
            NotificationChannel nc = new NotificationChannel(String.valueOf(NotificationID), getString(R.string.archiveChannelTitle), NotificationManager.IMPORTANCE_LOW);
            nc.setDescription(getString(R.string.archiveChannelDescription));
            notificationManager.createNotificationChannel(nc);
        }
        // If startForeground throws, the error is ignored and the job continues without foreground
        // status.
        try {
            // run service in foreground
            startForeground(NotificationID, notification);
        } catch (Exception error) {
        }
    }

    private void pushJobToUI() {
        // Serialized on the calling thread, so the posted call sends the job as it was at this
        // moment even if the worker changes it afterwards.
        String jsonJob = gson.toJson(job);
        new Handler(Looper.getMainLooper()).post(() -> {
            MethodChannel uiChannel = MethodChannelHelper.getInstance().getUIChannel();
            // The update is dropped when no UI channel is registered.
            if (uiChannel != null) {
                uiChannel.invokeMethod("updateJobDetails", jsonJob);
            }
        });
    }

    private void startJob(String id,
                          String outputFolder,
                          String outputFile,
                          String[] inputs) {
        startTime = System.currentTimeMillis();
        job = new Job();
        job.ID = id;
        job.Type = "Archive";
        job.StartTimestamp = startTime;
        job.EndTimestamp = 0;
        job.InProgress = true;
        job.Success = false;
        job.OutputParents = outputFolder;
        job.OutputChildren = outputFile;
        job.Input = stringHelper.ArrayToString(inputs);
        job.Message = "";
        // A progress of -1 marks the value as unknown until updateProgress has totals to work
        // with.
        job.Progress = -1;
        // The row is inserted here; every later change to the job uses update, except the password
        // case in convert, which deletes it.
        appDatabase.JobAccessObject().insert(job);
        pushJobToUI();
    }

    /**
     * Records the job, then creates the archive from the input files.
     */
    private void archive(String id,
                         String outputFolder,
                         String outputFile,
                         String format,
                         String[] input,
                         String password,
                         NativeCompressionManager.CreateOptions createOptions,
                         String[] jobInputOverride) {
        // jobInputOverride only changes what is recorded for the job, not what is compressed; both
        // shown callers pass null.
        startJob(id, outputFolder, outputFile, jobInputOverride != null ? jobInputOverride : input);
        runArchive(outputFolder, outputFile, format, input, password, createOptions);
    }

    private void runArchive(String outputFolder,
                            String outputFile,
                            String format,
                            String[] input,
                            String password,
                            NativeCompressionManager.CreateOptions createOptions) {

        // For a document-tree URI a child document is created and its URI string is stored;
        // otherwise outputPath is a plain absolute file path. Both forms feed the notification
        // texts.
        if (DocumentTreeHelper.IsContentPath(outputFolder)) {
            outputPath = DocumentTreeHelper.CreateChild(this, Uri.parse(outputFolder), outputFile).toString();
        } else {
            outputPath = new File(outputFolder, outputFile).getAbsolutePath();
        }

        // Find archive format from list and pass it
        ArchiveFormat archiveFormat = null;
        // archiveFormat stays null when no entry's Name equals the requested format.
        ArrayList<ArchiveFormat> formats = ArchiveFormat.allFormats;
        for (int i = 0; i < formats.size(); i++) {
            if (formats.get(i).Name.equals(format)) {
                archiveFormat = formats.get(i);
                break;
            }
        }

        // With no inputs the job ends as failed with the no-files message, and no notification is
        // posted.
        if (input.length == 0) {
            job.Success = false;
            job.InProgress = false;
            job.Message = getString(R.string.archiveServiceNoFiles);
            appDatabase.JobAccessObject().update(job);
            pushJobToUI();
            return;
        }

        callback = getCallback();
        NativeCompressionManager manager = new NativeCompressionManager(this);
        // CreateArchive receives the folder and file name, not the resolved outputPath.
        int result = manager.CreateArchive(this, outputFolder, outputFile, archiveFormat, input, password, callback, createOptions);

        if (0 == result) {
            // show notification
            success();
        } else {

            // Cancellation is checked first so a stopped run is not reported with the native error
            // text; an unsupported format gets its own message.
            if (cancelRequested) {
                error(getString(R.string.extractServiceMessageCancelled));
            } else if (result == NativeCompressionManager.ERROR_UNSUPPORTED_FORMAT) {
                error(getString(R.string.browseServiceUnsupportedFileType));
            } else {
                error(errorMessage);
            }

        }
    }

    @Override
    public void onDestroy() {
        try {
            // Only the ongoing progress notification is removed; the success and error
            // notifications use other ids and stay visible.
            notificationManager.cancel(NotificationID);
        } catch (Exception ex) {
        }
        super.onDestroy();
    }


    @Override
    public void onHandleIntent(Intent intent) {


        // A null intent is ignored. For any other action the database is still opened and closed,
        // but only actionStart does work.
        if (intent != null) {

            // The database is built again for each intent and closed once it is handled.
            appDatabase = Room.databaseBuilder(this, AppDatabase.class, AppDatabase.Name)
                    .build();

            final String action = intent.getAction();
            if (actionStart.equals(action)) {
                final String id = intent.getStringExtra(extraId);
                final String[] input = intent.getStringArrayExtra(extraInput);
                final String format = intent.getStringExtra(extraFormat);
                final String outputFolder = intent.getStringExtra(extraOutputFolder);
                final String outputFile = intent.getStringExtra(extraOutputFile);
                final String password = intent.getStringExtra(extraPassword);
                NativeCompressionManager.CreateOptions createOptions = new NativeCompressionManager.CreateOptions();
                // Defaults when an extra is missing: level 5, no ZIP AES, and encrypted names.
                createOptions.level = intent.getIntExtra(extraLevel, 5);
                createOptions.zipAes = intent.getBooleanExtra(extraZipAes, false);
                createOptions.encryptNames = intent.getBooleanExtra(extraEncryptNames, true);
                final String convertSource = intent.getStringExtra(extraConvertSource);
                final String sourcePassword = intent.getStringExtra(extraSourcePassword);
                // Reset so a message left by an earlier job is not shown for this one.
                errorMessage = "";
                // Must come before convert or archive, which use notificationManager and
                // notificationBuilder.
                moveToForeground();
                if (convertSource != null && !convertSource.isEmpty()) {
                    convert(id, outputFolder, outputFile, format, convertSource, sourcePassword, password, createOptions);
                } else {
                    archive(id, outputFolder, outputFile, format, input, password, createOptions, null);
                }
                // Cleared after the job so the next queued intent starts uncancelled.
                cancelRequested = false;
            }
            appDatabase.close();
        }
    }

    public static void start(Context context, String id,
                             String[] input, String outputFolder, String outputFile, String format,
                             String password, NativeCompressionManager.CreateOptions createOptions,
                             String convertSource, String sourcePassword) {
        // A null or empty convertSource makes onHandleIntent run a plain archive job; otherwise
        // input is ignored and the source archive is converted.
        Intent intent = new Intent(context, ArchiveService.class);
        intent.setAction(actionStart);
        intent.putExtra(extraId, id);
        intent.putExtra(extraInput, input);
        intent.putExtra(extraOutputFolder, outputFolder);
        intent.putExtra(extraOutputFile, outputFile);
        intent.putExtra(extraFormat, format);
        intent.putExtra(extraPassword, password);
        intent.putExtra(extraLevel, createOptions.level);
        intent.putExtra(extraZipAes, createOptions.zipAes);
        intent.putExtra(extraEncryptNames, createOptions.encryptNames);
        intent.putExtra(extraConvertSource, convertSource);
        intent.putExtra(extraSourcePassword, sourcePassword);
        context.startService(intent);
    }

    private void success() {
        // notify user
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, NotificationID, notificationIntent, PendingIntentHelper.getImmutable(PendingIntent.FLAG_UPDATE_CURRENT));
        NotificationCompat.Builder nb = new NotificationCompat.Builder(this, String.valueOf(NotificationID))
                .setContentIntent(pendingIntent)
                .setContentTitle(getString(R.string.archiveServiceNotificationSuccess))
                .setContentText(outputPath)
                .setChannelId(String.valueOf(NotificationID))
                .setSmallIcon(R.drawable.ic_notification);


        // The "show in folder" action is added only when the job has a non-empty output parent.
        if (job != null && job.OutputParents != null && !job.OutputParents.isEmpty()) {
            nb.addAction(0, getString(R.string.notificationShowInFolder),
                    MainActivity.showFolderIntent(this, NotificationSuccessID, job.OutputParents));
        }

        nb.setColor(Color.WHITE);
        nb.setDefaults(Notification.DEFAULT_ALL);
        notificationManager.notify(NotificationSuccessID, nb.build());
        // Update the job's details
        endTime = System.currentTimeMillis();
        job.InProgress = false;
        job.Success = true;
        job.EndTimestamp = System.currentTimeMillis();
        // The success row is saved after the notification is posted; EndTimestamp is read again
        // rather than reused from endTime.
        appDatabase.JobAccessObject().update(job);
        pushJobToUI();
    }

    private void updateProgress() {

        long currentTime = System.currentTimeMillis();
        // only update progress every progressIntervalMilliSeconds (100ms by default)
        if (!cancelRequested && currentTime > lastProgressUpdate + progressIntervalMilliSeconds) {

            // update details:
            double percentValue = completedBytes > 0 && totalBytes > 0 ? (double) completedBytes / (double) totalBytes * 100.0 : -1;
            lastProgressUpdate = currentTime;

            int progressInt = (int) percentValue;
            // Uri.decode turns an encoded document URI into a readable base name; the extension is
            // taken from the undecoded path.
            String outputFileName = FilenameUtils.getBaseName(Uri.decode(outputPath));
            String ext = FilenameUtils.getExtension(outputPath);
            if (ext != null && ext.length() > 0) {
                outputFileName += "." + ext;
            }


            notificationBuilder.setContentTitle(getString(R.string.archiveServiceNotificationBusy).replace("[name]", outputFileName));
            notificationBuilder.setContentText(progressInt + "%");
            notificationBuilder.setProgress(100, progressInt, false);
            notificationManager.notify(NotificationID, notificationBuilder.build());
            // Show in flutter
            job.Progress = percentValue;
            pushJobToUI();

        }
    }

    /**
     * Used only by convert: its break check returns E_ABORT while a cancel is pending, which stops
     * extraction of the source archive.
     */
    public static class ConvertExtractCallback extends SimpleExtractCallback {
        private ConvertExtractCallback() {
        }

        @Override
        public long open_CheckBreak() {
            if (cancelRequested) return E_ABORT;
            return 0;
        }
    }

}
