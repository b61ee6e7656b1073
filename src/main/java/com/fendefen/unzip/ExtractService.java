/*
 * Runs archive extraction or integrity testing as a queued background job in an Android
 * IntentService. start packs the request into intent extras. onHandleIntent reads them back,
 * resets per-job state, moves the service to the foreground with a progress notification and calls
 * extract. extract records a Job row in the Room database, hands the work to
 * NativeCompressionManager and branches on its result code to success, wrongPassword or error. The
 * native side reports through the ExtractCallback from getExtractCallback, which stores byte
 * counts and error text, drives throttled progress and polls the static cancelRequested flag to
 * abort. Each change of the job is serialized with Gson and posted to the Flutter UI channel on
 * the main thread.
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
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.room.Room;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import com.fendefen.unzip.dal.AppDatabase;
import com.fendefen.unzip.helpers.DocumentTreeHelper;
import com.fendefen.unzip.helpers.FileUtil;
import com.fendefen.unzip.helpers.MethodChannelHelper;
import com.fendefen.unzip.helpers.PendingIntentHelper;
import com.fendefen.unzip.models.ArchiveFormat;
import com.fendefen.unzip.models.Job;
import com.fendefen.unzip.nativeCompression.NativeCompressionManager;
import com.fendefen.unzip.nativeCompression.callbacks.ExtractCallback;
import com.fendefen.unzip.nativeCompression.models.NativeExtractResult;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class ExtractService extends IntentService {
    /**
     * Intent action that onHandleIntent acts on; an intent with any other action only opens and
     * closes the database.
     */
    public static final String actionStart = "com.fendefen.unzip.extract.action.start";

    /**
     * Extra keys written by start and read back in onHandleIntent; each key must match on both
     * sides, or the value arrives as null or as its default.
     */
    private static final String extraItems = "com.fendefen.unzip.extract.extra.items";
    private static final String extraId = "com.fendefen.unzip.extract.extra.id";
    private static final String extraInput = "com.fendefen.unzip.extract.extra.input";
    private static final String extraOutputFolder = "com.fendefen.unzip.extract.extra.OutputFolder";
    private static final String extraOutputFile = "com.fendefen.unzip.extract.extra.OutputFile";
    private static final String extraPassword = "com.fendefen.unzip.extract.extra.password";
    private static final String extraOverwrite = "com.fendefen.unzip.extract.extra.overwrite";
    private static final String extraDeleteAfter = "com.fendefen.unzip.extract.extra.deleteAfter";

    private static final String extraTest = "com.fendefen.unzip.extract.extra.test";
    /**
     * NotificationID is the ongoing progress notification and also the channel ID string. The
     * success and error notifications use their own IDs, so they stay visible after onDestroy
     * cancels the progress one.
     */
    public static final int NotificationID = 84491;
    public static final int NotificationSuccessID = 84492;
    public static final int NotificationErrorID = 84493;
    public static final String actionStop = "com.fendefen.unzip.extract.action.stop";
    private NativeCompressionManager nativeCompressionManager;
    /**
     * Returned from open_CheckBreak to make the native extractor stop once cancellation is
     * requested.
     */
    private static final long E_ABORT = 0x80004004L;
    /**
     * Static callback for the running extraction; extract replaces it for each job.
     */
    private static ExtractCallback callback;
    private AppDatabase appDatabase;
    private Job job;
    /**
     * Progress throttling: updateProgress redraws only when more than 50 ms have passed and the
     * whole percentage has changed. lastPercentage starts at -99, so the first report always
     * differs, even the indeterminate -1.
     */
    private int progressIntervalMilliSeconds = 50;
    private long lastProgressUpdate = 0;
    private int lastPercentage = -99;
    Gson gson = new GsonBuilder().serializeNulls().create();
    /**
     * Last message reported by the native side through addErrorMessage or messageError; it becomes
     * the job message when extraction fails without a cancel.
     */
    String errorMessage = "";
    String inputName;
    String inputPath;
    String outputPath;
    /**
     * Byte totals fed by setTotal and setCompleted; progress stays indeterminate while either
     * value is zero or below.
     */
    long totalBytes = 0;
    long completedBytes = 0;
    private boolean testOnly = false;
    /**
     * Set once cancel has saved the cancelled state. Later open_CheckBreak polls then skip the
     * update, and success keeps the cancelled fields.
     */
    private boolean hasSentCancelUpdate = false;
    /**
     * Static so a request from outside the running instance is seen by the native callbacks.
     * onHandleIntent sets it back to false once a job ends, so a stop reaches only the job it was
     * meant for.
     */
    public static volatile boolean cancelRequested = false;
    /**
     * Created in moveToForeground and reused by updateProgress. notificationManager is also
     * assigned there, so both are null until moveToForeground has run.
     */
    NotificationCompat.Builder notificationBuilder;

    NotificationManager notificationManager;

    /**
     * IntentService handles intents one at a time on a worker thread that carries this name.
     */
    public ExtractService() {
        super("ExtractService");
    }

    /**
     * Static bridge that lets the callback reach this instance's private cancel.
     */
    public static void cancelService(ExtractService invoker) {
        // Invoker is needed for a non-static method from another class
        invoker.cancel();
    }

    /**
     * Marks the job cancelled, then saves and pushes it, only the first time. Any exception is
     * swallowed, including one raised while job is still null before extract creates it.
     */
    private void cancel() {
        if(!hasSentCancelUpdate) {
            try {
                job.InProgress = false;
                job.Success = false;
                job.EndTimestamp = System.currentTimeMillis();
                job.Message = getString(R.string.extractServiceMessageCancelled);
                //Update the job
                appDatabase.JobAccessObject().update(job);
                pushJobToUI();
                hasSentCancelUpdate = true;
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Static bridge from the native setCompleted callback to the throttled progress update.
     */
    public static void refreshProgress(ExtractService invoker){
        invoker.updateProgress();
    }

    /**
     * Deletes the source archive after a successful full extraction. For a content URI it first
     * deletes the URI directly. If that throws, it looks the archive up by name in the parent
     * folder saved before extraction. Plain paths go through File.delete. Every failure is
     * swallowed, so a failed delete never turns a success into an error.
     */
    private void deleteArchive(String inputPath, String parentDocumentUri) {
        try {
            String archiveName = inputName != null ? inputName : new File(inputPath).getName();
            // Parts of multi-volume archives are left in place
            if (!archiveName.toLowerCase().matches(".*(\\.[0-9]{3}|\\.part[0-9]+\\.rar|\\.z[0-9]{2}|\\.r[0-9]{2})$")) {
                if (DocumentTreeHelper.IsContentPath(inputPath)) {
                    try {
                        DocumentTreeHelper.DeleteDocument(getApplicationContext(), Uri.parse(inputPath));
                    } catch (Exception firstException) {
                        if (parentDocumentUri != null && DocumentTreeHelper.ChildExists(getApplicationContext(), parentDocumentUri, archiveName)) {
                            DocumentTreeHelper.DeleteDocument(getApplicationContext(), DocumentTreeHelper.GetChildUri(getApplicationContext(), parentDocumentUri, archiveName));
                        } else {
                            // With no parent folder or no child of that name, the first failure
                            // reaches the outer catch and the archive stays.
                            throw firstException;
                        }
                    }
                } else {
                    new File(inputPath).delete();
                }
            }
        } catch (Exception ignored){}

    }

    /**
     * Ends the job as failed with the given message and saves it. It shows an error notification
     * unless a cancel was requested, and the UI is updated either way.
     */
    private void error(String message) {
        job.InProgress = false;
        job.Success = false;
        job.EndTimestamp = System.currentTimeMillis();
        job.Message = message;
        //Update the job
        try {
            appDatabase.JobAccessObject().update(job);
        } catch (Exception ignored){}
        //Notify
        if(!cancelRequested) {
            Intent clickIntent = new Intent(this, MainActivity.class);
            // The request code NotificationErrorID keeps this PendingIntent apart from the
            // progress and success ones, so FLAG_UPDATE_CURRENT does not replace them.
            PendingIntent clickPendingIntent = PendingIntent.getActivity(this, NotificationErrorID, clickIntent, PendingIntentHelper.getImmutable(PendingIntent.FLAG_UPDATE_CURRENT));
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, String.valueOf(NotificationID))
                    .setContentIntent(clickPendingIntent)
                    .setContentTitle(getString(testOnly ? R.string.testServiceNotificationErrorTitle : R.string.extractServiceNotificationErrorTitle))
                    .setContentText(message)
                    .setChannelId(String.valueOf(NotificationID))
                    .setSmallIcon(R.drawable.ic_notification);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                builder.setColor(Color.WHITE);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                builder.setDefaults(Notification.DEFAULT_ALL);
            }
            notificationManager.notify(NotificationErrorID, builder.build());
        }
        //Push job to UI
        pushJobToUI();
    }

    /**
     * Resolves the archive's name and format, picks the target, records the job, runs the native
     * extraction and routes its result code. newFolder is used differently by target: a subfolder
     * path for plain file outputs, a child document created for single-file formats on content
     * URIs, or options.newFolderName for the native side in the remaining content case.
     */
    private void extract(String jobID, String input, String output, String newFolder, String password, NativeCompressionManager.ExtractOptions options, boolean deleteAfterSuccess) {
        nativeCompressionManager = new NativeCompressionManager(this);
        ArchiveFormat format = null;
        if (DocumentTreeHelper.IsContentPath(input)) {
            try {
                // If reading the content data fails, format stays null and the name is taken from
                // the URI.
                JSONObject inputData = DocumentTreeHelper.GetContentData(getApplicationContext(), input, -2);
                format = ArchiveFormat.GetArchiveFormatFromPath(this, inputData.getString("displayName"));
                inputName = inputData.getString("displayName");
            } catch (Exception ignored){
                inputName = FileUtil.getFileName(Uri.parse(input), this);
            }
        } else {
            File inputFile = new File(input);
            // For plain paths the format comes from the full path and the name from the last path
            // segment.
            format = ArchiveFormat.GetArchiveFormatFromPath(this, input);
            inputName = inputFile.getName();
        }
        // The staging result from NativeCompressionManager is passed on in options.staged only for
        // real extractions of content URIs; test runs skip it.
        if (DocumentTreeHelper.IsContentPath(input) && !options.testOnly) {
            options.staged = nativeCompressionManager.StageContentArchive(getApplicationContext(), input);
        }
        String extractPath;
        // Test runs write nothing, so the path is empty. Example: output /sdcard/Out with
        // newFolder Photos gives /sdcard/Out/Photos for a plain path.
        if (options.testOnly) {
            extractPath = "";
        } else if (newFolder != null && !newFolder.isEmpty()) {
            if (!DocumentTreeHelper.IsContentPath(output)) {
                extractPath = new File(output, newFolder).getAbsolutePath();
            } else if (ArchiveFormat.ExtractsToSingleFile(format)) {
                extractPath = DocumentTreeHelper.CreateChildForExtract(getApplicationContext(), Uri.parse(output), newFolder).toString();
            } else {
                options.newFolderName = newFolder;
                extractPath = output;
            }
        } else {
            extractPath = output;
        }

        inputPath = input;
        outputPath = extractPath;
        // The job starts in progress with Progress -1, the same value updateProgress uses for
        // indeterminate. OutputChildren stays empty for a test or when there is no new folder.
        job = new Job();
        job.ID = jobID;
        job.Type = options.testOnly ? "Test" : "Extract";
        job.StartTimestamp = System.currentTimeMillis();
        job.EndTimestamp = 0;
        job.InProgress = true;
        job.Success = false;
        job.OutputParents = options.testOnly ? "" : output;
        job.OutputChildren = options.testOnly || newFolder == null ? "" : newFolder;
        job.Input = input;
        job.Message = "";
        job.Progress = -1.0;
        //Create the job
        appDatabase.JobAccessObject().insert(job);
        //Push job to UI
        pushJobToUI();
        //Init callback instance
        callback = getExtractCallback();
        //Delete after?
        String inputParentDocumentUri = null;
        // The parent folder is resolved before extraction so deleteArchive can still find the
        // archive by name if deleting its URI fails afterwards.
        if (deleteAfterSuccess && DocumentTreeHelper.IsContentPath(input)) {
            inputParentDocumentUri = DocumentTreeHelper.GetParentDirectory(getContentResolver(), input);
        }
        //Extract the archive
        NativeExtractResult result = nativeCompressionManager.ExtractArchive(this, input, outputPath, callback, password, options);
        //On API 29, rescan the output folder after extracting into a content path
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && !options.testOnly && DocumentTreeHelper.IsContentPath(output)) {
            // Blocks until the media scan of the output folder reports back or 15 seconds pass,
            // before the result is handled.
            restoreMediaStoreRows(output);
        }
        // Result routing: 0 goes to success and -88 to the wrong-password path.
        // ERROR_MISSING_VOLUME gives the missing-volume message. Any other code is an error whose
        // text depends on whether a cancel was requested.
        if(result.ResultCode == 0){
            //Success
            if(deleteAfterSuccess && !options.testOnly && (options.items == null || options.items.length == 0) && !cancelRequested) {
                // The archive is deleted only after a full, non-test, uncancelled extraction; an
                // extraction limited to items keeps it.
                deleteArchive(input, inputParentDocumentUri);
            }
            success();
        }else if(result.ResultCode == -88) {
            wrongPassword();
        }else if(result.ResultCode == NativeCompressionManager.ERROR_MISSING_VOLUME) {
            error(getApplicationContext().getString(R.string.browseServiceMissingVolume));
        }
        else {
            //Error
            if(cancelRequested){
                //Cancelled
                error(getApplicationContext().getString(R.string.extractServiceMessageCancelled));
            }else {
                //Actual error
                error(errorMessage);
            }
        }
    }

    /**
     * Builds the ongoing notification with a cancel action, creates the low-importance channel on
     * API 26 and up, and calls startForeground. It must run before extract, because
     * updateProgress, success and error use notificationBuilder and notificationManager.
     */
    private void moveToForeground() {
        int refFlags = PendingIntentHelper.getImmutable(PendingIntent.FLAG_UPDATE_CURRENT);
        //Cancel service
        Intent cancelIntent = new Intent(this, BackgroundReceiver.class);
        cancelIntent.setAction(actionStop);
        PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(this, 0, cancelIntent, refFlags);

        //Click on notification opens the app
        Intent clickIntent = new Intent(this, MainActivity.class);
        PendingIntent clickPendingIntent = PendingIntent.getActivity(this, NotificationID, clickIntent, PendingIntentHelper.getImmutable(refFlags));

        //Notification builder
        notificationBuilder = new NotificationCompat.Builder(this, String.valueOf(NotificationID))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.extractServiceCancel), cancelPendingIntent)
                .setContentIntent(clickPendingIntent)
                .setOngoing(true)
                .setContentTitle(getString(R.string.extractServiceInitializing))
                .setProgress(100, 0, true)
                .setSmallIcon(R.drawable.ic_notification)
                .setOnlyAlertOnce(true);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = notificationBuilder.build();

        //Channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            InitializerBase.initialize();
            NotificationChannel channel = new NotificationChannel(String.valueOf(NotificationID), getString(R.string.extractServicesChannelTitle), NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(getString(R.string.extractServicesChannelDescription));
            notificationManager.createNotificationChannel(channel);
        }

        //Move to foreground
        try {
            // A failure of startForeground is ignored and extraction still runs.
            startForeground(NotificationID, notification);
        } catch (Exception ignored) {
        }
    }

    /**
     * Serializes the job at once on the worker thread, so the posted message carries this snapshot
     * even if fields change before the main thread runs it. The Flutter channel is invoked on the
     * main looper, and the update is dropped when no UI channel is registered.
     */
    private void pushJobToUI() {
        String data = gson.toJson(job);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            MethodChannel uiChannel = MethodChannelHelper.getInstance().getUIChannel();
            if (uiChannel != null) {
                uiChannel.invokeMethod("updateJobDetails", data);
            }
        });
    }

    /**
     * Resolves the content folder to a file path, falling back to the public Downloads folder for
     * the downloads provider, and runs a media scan on it. The wait ends at the scan callback or
     * after 15 seconds, and any failure is ignored.
     */
    private void restoreMediaStoreRows(String outputFolder) {
        try {
            Uri folderUri = Uri.parse(outputFolder);
            String outputPath = FileUtil.realPathOfDocument(getApplicationContext(), folderUri);
            if (outputPath == null && "com.android.providers.downloads.documents".equals(folderUri.getAuthority())) {
                outputPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
            }
            if (outputPath != null) {
                CountDownLatch mediaStoreScan = new CountDownLatch(1);
                MediaScannerConnection.scanFile(getApplicationContext(), new String[] { outputPath }, null, (path, uri) -> mediaStoreScan.countDown());
                mediaStoreScan.await(15, TimeUnit.SECONDS);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Shorthand for a full, non-test extraction that replaces existing files and keeps the
     * archive.
     */
    public static void start(Context context, String jobId, String input, String outputFolder, String outputFile, String password) {
        start(context, jobId, input, outputFolder, outputFile, password, null, NativeCompressionManager.OVERWRITE_REPLACE, false, false);
    }

    /**
     * Packs the request into an intent for this service. IntentService queues such intents, so
     * several calls run one after another.
     */
    public static void start(Context context, String jobId, String input, String outputFolder, String outputFile, String password, String[] items, int overwriteMode, boolean test, boolean deleteAfterSuccess) {
        Intent intent = new Intent(context, ExtractService.class);
        intent.setAction(actionStart);
        intent.putExtra(extraId, jobId);
        intent.putExtra(extraInput, input);
        intent.putExtra(extraOutputFolder, outputFolder);
        intent.putExtra(extraOutputFile, outputFile);
        intent.putExtra(extraPassword, password);
        intent.putExtra(extraItems, items);
        intent.putExtra(extraOverwrite, overwriteMode);
        intent.putExtra(extraTest, test);
        intent.putExtra(extraDeleteAfter, deleteAfterSuccess);
        context.startService(intent);
    }

    /**
     * Shows the success notification unless cancelled, adding a show-in-folder action for real
     * extractions, then marks the job succeeded. If cancel already ran, the cancelled fields are
     * kept and the row is saved again as it is.
     */
    private void success() {
        if(!cancelRequested) {
            Intent clickIntent = new Intent(this, MainActivity.class);
            PendingIntent clickPendingIntent = PendingIntent.getActivity(this, NotificationSuccessID, clickIntent, PendingIntentHelper.getImmutable(PendingIntent.FLAG_UPDATE_CURRENT));
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, String.valueOf(NotificationSuccessID))
                    .setContentIntent(clickPendingIntent)
                    .setContentTitle(getString(testOnly ? R.string.testServiceNotificationSuccessTitle : R.string.extractServiceNotificationSuccessTitle))
                    .setContentText(inputName)
                    .setChannelId(String.valueOf(NotificationID))
                    .setSmallIcon(R.drawable.ic_notification);
            if (!testOnly && job.OutputParents != null && !job.OutputParents.isEmpty()) {
                PendingIntent fileIntent = MainActivity.showFolderIntent(this, NotificationSuccessID, job.OutputParents);
                builder.addAction(0, getString(R.string.notificationShowInFolder), fileIntent);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                builder.setColor(Color.WHITE);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                builder.setDefaults(Notification.DEFAULT_ALL);
            }
            notificationManager.notify(NotificationSuccessID, builder.build());
        }
        if(!hasSentCancelUpdate) {
            job.InProgress = false;
            job.Success = true;
            job.EndTimestamp = System.currentTimeMillis();
        }
        appDatabase.JobAccessObject().update(job);
        pushJobToUI();
    }

    /**
     * Removes the job row and pushes the job to the UI flagged RequiresPassword, so the UI learns
     * that a password is needed while no record remains. No notification is shown.
     */
    private void wrongPassword(){
        appDatabase.JobAccessObject().delete(job);
        job.InProgress = false;
        job.Success = false;
        job.RequiresPassword = true;
        job.EndTimestamp = System.currentTimeMillis();
        pushJobToUI();
    }

    /**
     * Called on every setCompleted. Example: 250 of 1000 bytes gives progress 25.0 and percentage
     * 25, and a later call at 255 bytes does nothing because the percentage is still 25. A call
     * within 50 ms of the last redraw also does nothing. Progress below zero shows an
     * indeterminate bar, and nothing is drawn once a cancel is requested.
     */
    private void updateProgress(){
        if(!cancelRequested) {
            long currentTime = System.currentTimeMillis();
            boolean isNewProgress = currentTime > lastProgressUpdate + progressIntervalMilliSeconds;
            if (isNewProgress) {
                double progress = completedBytes <= 0 || totalBytes <= 0 ? -1.0 : ((double) completedBytes / (double) totalBytes) * 100.0;
                lastProgressUpdate = currentTime;
                int percentage = (int) progress;
                if (percentage != lastPercentage) {
                    lastPercentage = percentage;
                    notificationBuilder.setContentTitle(getString(testOnly ? R.string.testServiceNotificationBusyTitle : R.string.extractServiceNotificationBusyTitle).replace("[name]", inputName));
                    if (percentage < 0) {
                        notificationBuilder.setProgress(100, 0, true);
                    } else {
                        notificationBuilder.setContentText(percentage + "%");
                        notificationBuilder.setProgress(100, percentage, false);
                    }
                    notificationManager.notify(NotificationID, notificationBuilder.build());
                    //Sync job progress
                    job.Progress = progress;
                    //Push job to UI
                    pushJobToUI();
                }
            }
        }
    }

    /**
     * Builds the callback the native extractor calls into. Most members return 0, false or an
     * empty string; the break check, error messages, byte counts and per-item results are the ones
     * that keep state or decide anything.
     */
    public ExtractCallback getExtractCallback() {
        return new ExtractCallback() {
            @Override
            public void beforeOpen(String name) {

            }

            @Override
            public void openResult(String name, long result, boolean encrypted) {

            }

            @Override
            public long open_SetTotal(long numFiles, long numBytes) {
                return 0;
            }

            @Override
            public long open_SetCompleted(long numFiles, long numBytes) {
                return 0;
            }

            @Override
            public long open_CryptoGetTextPassword(String Password) {
                return 0;
            }

            @Override
            public long open_GetPasswordIfAny(String password) {
                return 0;
            }

            @Override
            public boolean open_WasPasswordAsked() {
                return false;
            }

            @Override
            public void open_ClearPasswordWasAskedFlag() {

            }

            @Override
            public long open_CheckBreak() {
                // Polled by the native side. On a cancel request the job is marked cancelled, and
                // E_ABORT tells the operation to stop.
                if(cancelRequested) {
                    cancelService(ExtractService.this);
                    return E_ABORT;
                }
                return 0;
            }

            @Override
            public void addErrorMessage(String Name) {
                errorMessage = Name;
            }

            @Override
            public long setTotal(long total) {
                totalBytes = total;
                return 0;
            }

            @Override
            public long setCompleted(long completeValue) {
                completedBytes = completeValue;
                refreshProgress(ExtractService.this);
                return 0;
            }

            @Override
            public long setRatioInfo(long InSize, long OutSize) {
                return 0;
            }

            @Override
            public String cryptoGetTextPassword(String password) {
                return "";
            }

            @Override
            public long setPassword(String password) {
                return 0;
            }

            @Override
            public long showMessage(String message) {
                return 0;
            }

            @Override
            public long setNumFiles(long val) {
                return 0;
            }

            @Override
            public long setCurrentFilePath(String name, long index) {
                return 0;
            }

            @Override
            public long prepareOperation(String name, boolean isFolder, int askExtractMode, long size) {
                return 0;
            }

            @Override
            public long askOverwrite(String existName, long existSize, long existTime, String newDisplayName, long newSize, long newTime, int isFolder) {
                return 0;
            }

            @Override
            public long askWrite(String outPath, int overwriteMode, long aNewSizeIsDefined, long newSize, String filePath, String fileName, int aNewTimeIsDefined) {
                return 0;
            }

            @Override
            public long setOperationResult(int resultEOperationResult, long size, boolean encrypted) {
                // Any nonzero per-item result becomes a nonzero return code for the native side,
                // and 0 passes through as success.
                return resultEOperationResult != 0 ? -2147467259L : 0L;
            }

            @Override
            public String guiGetPassword() {
                return "";
            }

            @Override
            public boolean guiIsPasswordSet() {
                return false;
            }

            @Override
            public void guiSetPassword(String password) {
            }

            @Override
            public long messageError(String errorMessage) {
                // Qualified with ExtractService.this because the parameter shadows the field.
                ExtractService.this.errorMessage = errorMessage;
                return 0;
            }

            @Override
            public long thereAreNoFiles() {
                return 0;
            }


        };
    }

    /**
     * Removes the progress notification when the service stops; the success and error
     * notifications use other IDs and stay.
     */
    @Override
    public void onDestroy() {
        try {
            notificationManager.cancel(NotificationID);
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    @Override
    public void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // A database instance is built for each intent and closed at the end, even for intents
        // with another action.
        appDatabase = Room.databaseBuilder(this, AppDatabase.class, AppDatabase.Name)
                .build();
        if (actionStart.equals(intent.getAction())) {
            String input = intent.getStringExtra(extraInput);
            String jobID = intent.getStringExtra(extraId);
            String output = intent.getStringExtra(extraOutputFolder);
            String newFolder = intent.getStringExtra(extraOutputFile);
            String password = intent.getStringExtra(extraPassword);
            NativeCompressionManager.ExtractOptions options = new NativeCompressionManager.ExtractOptions();
            options.items = intent.getStringArrayExtra(extraItems);
            options.overwriteMode = intent.getIntExtra(extraOverwrite, NativeCompressionManager.OVERWRITE_REPLACE);
            options.testOnly = intent.getBooleanExtra(extraTest, false);
            boolean deleteAfterSuccess = intent.getBooleanExtra(extraDeleteAfter, false);
            // Per-job state is reset here because one instance can handle several queued intents.
            testOnly = options.testOnly;
            lastPercentage = -99;
            hasSentCancelUpdate = false;
            errorMessage = "";
            // Foreground and notification setup must come before extract, which uses both.
            moveToForeground();
            extract(jobID, input, output, newFolder, password, options, deleteAfterSuccess);
            cancelRequested = false;
        }
        appDatabase.close();
    }
}
