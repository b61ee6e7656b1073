/*
 * Runs queued copy, move and delete requests on the IntentService worker thread, one intent at a
 * time, over items that may be plain file paths or content URIs. The static starters pack parallel
 * arrays into an intent. onHandleIntent loads them into instance fields, posts a foreground
 * notification and inserts a Job row, then dispatches to processCopy, processMove or
 * processDelete. Each of these picks one of four routes per item, based on whether the source and
 * destination are content paths. Every run ends in error, cancel or success, which finish the Job
 * row and broadcast it as JSON to BackgroundReceiver.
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

import androidx.room.Room;

import com.fendefen.unzip.dal.AppDatabase;
import com.fendefen.unzip.helpers.DocumentTreeHelper;
import com.fendefen.unzip.helpers.MediaQueryHelper;
import com.fendefen.unzip.helpers.PendingIntentHelper;
import com.fendefen.unzip.helpers.StringHelper;
import com.fendefen.unzip.models.Job;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.EnumSet;

/**
 * Copies, moves and deletes files and folders on a background thread,
 * recording each operation as a {@link Job}.
 */
public class FileService extends IntentService {
    /**
     * Used as the ongoing notification's id, its channel id (as a string) and its PendingIntent
     * request code; onDestroy cancels this id only.
     */
    public static final int NotificationID = 75491;
    public static final int NotificationSuccessID = 75492;
    /**
     * A separate id, so the error notification is not replaced by the progress notification and is
     * not removed when onDestroy cancels NotificationID.
     */
    public static final int NotificationErrorID = 75493;
    public static final String actionCopy = "com.fendefen.unzip.files.action.copy";
    public static final String actionMove = "com.fendefen.unzip.files.action.move";
    public static final String actionDelete = "com.fendefen.unzip.files.action.delete";
    /**
     * Sent by the notification's Cancel button as a broadcast to BackgroundReceiver, not to this
     * service.
     */
    public static final String actionStop = "com.fendefen.unzip.files.action.stop";
    /**
     * Action of the second broadcast from success(), which carries the output arrays.
     */
    public static final String actionSuccess = "com.fendefen.unzip.files.action.success";
    public static final String actionError = "com.fendefen.unzip.files.action.error";
    public static final String extraId = "com.fendefen.unzip.archive.extra.id";
    /**
     * The three arrays are parallel: item i is input[i], written as child outputChildren[i] under
     * outputParents[i].
     */
    public static final String extraInput = "com.fendefen.unzip.archive.extra.input";
    public static final String extraOutputParents = "com.fendefen.unzip.archive.extra.OutputParents";
    public static final String extraOutputChildren = "com.fendefen.unzip.archive.extra.OutputChildren";
    /**
     * Static so a stop can be requested from outside this instance. The copy loops poll it between
     * buffers, and every process method checks it at the end to choose cancel() over success().
     * onHandleIntent clears it once a job ends.
     */
    public static volatile boolean closeRequested = false;
    /**
     * Assigned in moveToForeground; error() notifies through it, so moveToForeground must run
     * before any process method can fail.
     */
    NotificationManager notificationManager;
    /**
     * Bytes per read in the manual copy loops; closeRequested is checked once per chunk, so this
     * also sets how often a stop is noticed.
     */
    private final int copyBuffer = 1024;
    /**
     * Per-intent state, overwritten by each onHandleIntent; only one intent is handled at a time,
     * so the fields are not shared between jobs.
     */
    private String action;
    private String[] input;
    private String[] outputParents;
    private String[] outputChildren;
    private String jobID;
    private AppDatabase appDatabase;
    /**
     * Kept as a field after moveToForeground builds the ongoing notification.
     */
    NotificationCompat.Builder notificationBuilder;
    /**
     * Created and inserted in onHandleIntent before any process method runs; error, cancel,
     * success and updateProgress all mutate this instance.
     */
    private Job job;
    /**
     * serializeNulls keeps null Job fields in the JSON as explicit nulls instead of dropping them.
     */
    Gson gson = new GsonBuilder().serializeNulls().create();
    StringHelper stringHelper = new StringHelper();

    public FileService() {
        // The name is given to the IntentService worker thread.
        super("FileService");
    }

    /**
     * Starts this service to copy the given items. If the service is already
     * performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void copy(Context context, String id, String[] input, String[] outputParents, String[] outputChildren) {
        // The intent is explicit to FileService, and startService queues it behind any intent
        // still being handled.
        Intent intent = new Intent(context, FileService.class);
        intent.setAction(actionCopy);
        intent.putExtra(extraId, id);
        intent.putExtra(extraInput, input);
        intent.putExtra(extraOutputParents, outputParents);
        intent.putExtra(extraOutputChildren, outputChildren);
        context.startService(intent);
    }

    /**
     * Same extras as copy; on success each input[i] ends up at outputParents[i]/outputChildren[i]
     * and the source is removed.
     */
    public static void move(Context context, String id, String[] input, String[] outputParents, String[] outputChildren) {
        Intent intent = new Intent(context, FileService.class);
        intent.setAction(actionMove);
        intent.putExtra(extraId, id);
        intent.putExtra(extraInput, input);
        intent.putExtra(extraOutputParents, outputParents);
        intent.putExtra(extraOutputChildren, outputChildren);
        context.startService(intent);
    }

    /**
     * Carries no output arrays; processDelete reads only input.
     */
    public static void delete(Context context, String id, String[] input) {
        Intent intent = new Intent(context, FileService.class);
        intent.setAction(actionDelete);
        intent.putExtra(extraId, id);
        intent.putExtra(extraInput, input);
        context.startService(intent);
    }

    /**
     * Removes a cancelled copy's outputs, then marks the job as cancelled, stores and broadcasts
     * it. File.delete only removes files and empty directories. Any exception ends the method
     * silently, so the service can still finish.
     */
    private void cancel() {
        try {
            // The action test is part of the loop condition, so for move or delete the loop ends
            // at its first check and nothing is removed. For example, cancelling a 3-item move
            // only relabels the job.
            for (int i = 0; actionCopy.equals(action) && i < input.length; i++) {
                File file = new File(outputParents[i], outputChildren[i]);
                if (file.exists()) {
                    file.delete();
                }
            }
            job.InProgress = false;
            job.Success = false;
            job.EndTimestamp = System.currentTimeMillis();
            job.Message = getApplicationContext().getString(R.string.extractServiceMessageCancelled);
            appDatabase.JobAccessObject().update(job);
            broadcastJob();
        } catch (Exception e) {
            // not interested in errors
        }
    }

    /**
     * Finishes the job as failed with the given message, stores it, broadcasts it and posts an
     * alert. The database failure is ignored, so the broadcast and notification still go out.
     */
    private void error(String message) {
        job.InProgress = false;
        job.Success = false;
        job.EndTimestamp = System.currentTimeMillis();
        job.Message = message;
        try {
            appDatabase.JobAccessObject().update(job);
        } catch (Exception ex) {
            // errors are not interesting
        }
        broadcastJob();
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // The request code differs from the progress notification's, so the two PendingIntents do
        // not replace each other.
        PendingIntent pendingError = PendingIntent.getActivity(this, NotificationErrorID, notificationIntent, PendingIntentHelper.getImmutable(PendingIntent.FLAG_UPDATE_CURRENT));
        // The builder is created with the error id as channel, but setChannelId below switches it
        // to the "File operations" channel that moveToForeground creates.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, String.valueOf(NotificationErrorID))
                .setContentIntent(pendingError)
                .setContentTitle("File Error")
                .setContentText(message)
                .setChannelId(String.valueOf(NotificationID))
                .setSmallIcon(R.drawable.ic_notification);
        notificationBuilder.setColor(Color.WHITE);
        // DEFAULT_ALL asks for the default sound, vibration and lights.
        notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
        notificationManager.notify(NotificationErrorID, notificationBuilder.build());
    }

    /**
     * Serializes the whole Job each time, so receivers always get a full snapshot rather than a
     * delta. The intent names BackgroundReceiver explicitly.
     */
    private void broadcastJob() {
        String JobJson = gson.toJson(job);
        Intent intent = new Intent(this, BackgroundReceiver.class);
        intent.setAction("com.fendefen.unzip.broadcast.job");
        intent.putExtra("com.fendefen.unzip.extra.job", JobJson);
        sendBroadcast(intent);
    }

    /**
     * Message is not set here, so a successful job keeps the empty message from onHandleIntent.
     * The database update is not guarded, unlike in error().
     */
    private void success() {
        job.InProgress = false;
        job.Success = true;
        job.EndTimestamp = System.currentTimeMillis();
        appDatabase.JobAccessObject().update(job);
        broadcastJob();

        // This second broadcast hands the output locations to BackgroundReceiver after the job
        // broadcast.
        Intent intent = new Intent(this, BackgroundReceiver.class);
        intent.setAction(actionSuccess);
        intent.putExtra(extraOutputParents, outputParents);
        intent.putExtra(extraOutputChildren, outputChildren);
        sendBroadcast(intent);
    }

    /**
     * Changes only the in-memory Job and broadcasts it; the database row is not updated. Every
     * caller passes -1, which matches the indeterminate progress bar.
     */
    private void updateProgress(int progress) {
        job.Progress = progress;
        broadcastJob();
    }

    /**
     * Builds the ongoing notification with a Cancel action and an indeterminate bar, creates its
     * channel on API 26+, and promotes the service to the foreground.
     */
    private void moveToForeground() {
        Intent cancelIntent = new Intent(this, BackgroundReceiver.class);
        cancelIntent.setAction(actionStop);
        // Cancel goes through BackgroundReceiver as a broadcast with actionStop rather than
        // stopping the service directly.
        PendingIntent pendingCancelIntent = PendingIntent.getBroadcast(this, 0, cancelIntent, PendingIntentHelper.getImmutable(0));

        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, NotificationID, notificationIntent, PendingIntentHelper.getImmutable(PendingIntent.FLAG_UPDATE_CURRENT));

        notificationBuilder = new NotificationCompat.Builder(this, String.valueOf(NotificationID))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Cancel", pendingCancelIntent)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setProgress(100, 0, true) // progress bar
                .setSmallIcon(R.drawable.ic_notification)
                .setOnlyAlertOnce(true);

        if (action.equals(actionCopy)) {
            notificationBuilder.setContentTitle("Copying");
            // Several items show a count, for example "3 items"; a single copy shows "<input> to
            // <outputParent>". This reads input[0], so it runs on the intent's arrays before any
            // process method validates them.
            if (input.length > 1)
                notificationBuilder.setSubText(input.length + " items");
            else
                notificationBuilder.setSubText(input[0] + " to " + outputParents[0]);
        } else if (action.equals(actionDelete)) {
            notificationBuilder.setContentTitle("Deleting");
            if (input.length > 1)
                notificationBuilder.setSubText(input.length + " items");
            else
                notificationBuilder.setSubText(input[0]);
        } else if (action.equals(actionMove)) {
            notificationBuilder.setContentTitle("Moving");
            if (input.length > 1)
                notificationBuilder.setSubText(input.length + " items");
            else
                notificationBuilder.setSubText(input[0]);
        }

        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = notificationBuilder.build();
        // Notification channels exist only from API 26; IMPORTANCE_LOW posts without sound.
        // Creating a channel that already exists does not change its importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = String.valueOf(NotificationID);
            String channelName = "File operations";
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
            chan.setDescription("Shows the status of file operations like copying and moving files.");
            notificationManager.createNotificationChannel(chan);
        }
        // A failing startForeground is swallowed, so the job still runs, only without foreground
        // status.
        try {
            startForeground(NotificationID, notification);
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Removes the ongoing progress notification; the error notification uses another id
            // and stays. The catch also covers a manager that was never assigned.
            notificationManager.cancel(NotificationID);
        } catch (Exception ex) {
            // not interested in problems
        }
        super.onDestroy();
    }

    @Override
    public void onHandleIntent(Intent intent) {
        if (intent != null) {
            // A new Room instance is built for each intent and closed once it is handled. Its
            // queries run on this worker thread rather than the main thread.
            appDatabase = Room.databaseBuilder(this, AppDatabase.class, AppDatabase.Name).build();
            // An action matching none of the branches below does no work; the database is still
            // opened and closed.
            action = intent.getAction();
            if (actionCopy.equals(action)) {
                jobID = intent.getStringExtra(extraId);
                input = intent.getStringArrayExtra(extraInput);
                outputParents = intent.getStringArrayExtra(extraOutputParents);
                outputChildren = intent.getStringArrayExtra(extraOutputChildren);
                // Runs before the Job is inserted, so the notification and notificationManager are
                // ready when error() is reached.
                moveToForeground();

                job = new Job();
                job.ID = jobID;
                job.Type = "Copy";
                job.StartTimestamp = System.currentTimeMillis();
                job.EndTimestamp = 0;
                job.InProgress = true;
                job.Success = false;
                job.Message = "";
                // -1 marks indeterminate progress, the same value that updateProgress sends.
                job.Progress = -1;
                job.Input = stringHelper.ArrayToString(input);
                job.OutputParents = stringHelper.ArrayToString(outputParents);
                job.OutputChildren = stringHelper.ArrayToString(outputChildren);
                // The row is inserted here and later rewritten by error, cancel or success under
                // the same ID.
                appDatabase.JobAccessObject().insert(job);
                processCopy();
            } else if (actionMove.equals(action)) {
                jobID = intent.getStringExtra(extraId);
                input = intent.getStringArrayExtra(extraInput);
                outputParents = intent.getStringArrayExtra(extraOutputParents);
                outputChildren = intent.getStringArrayExtra(extraOutputChildren);
                moveToForeground();

                job = new Job();
                job.ID = jobID;
                job.Type = "Move";
                job.StartTimestamp = System.currentTimeMillis();
                job.EndTimestamp = 0;
                job.InProgress = true;
                job.Success = false;
                job.Message = "";
                job.Progress = -1;
                job.Input = stringHelper.ArrayToString(input);
                job.OutputParents = stringHelper.ArrayToString(outputParents);
                job.OutputChildren = stringHelper.ArrayToString(outputChildren);
                appDatabase.JobAccessObject().insert(job);
                processMove();
            } else if (actionDelete.equals(action)) {
                jobID = intent.getStringExtra(extraId);
                input = intent.getStringArrayExtra(extraInput);
                moveToForeground();

                job = new Job();
                job.ID = jobID;
                job.Type = "Delete";
                job.StartTimestamp = System.currentTimeMillis();
                job.EndTimestamp = 0;
                job.InProgress = true;
                job.Success = false;
                // Delete jobs leave OutputParents and OutputChildren unset.
                job.Input = stringHelper.ArrayToString(input);
                job.Message = "";
                job.Progress = -1;
                appDatabase.JobAccessObject().insert(job);
                processDelete();
            }
            // Reset after the job so a stop aimed at this job does not cancel the next queued
            // intent.
            closeRequested = false;
            appDatabase.close();
        }
    }

    /**
     * Deletes input[i] recursively, children before parents: files in visitFile, and each
     * directory in postVisitDirectory once its contents are gone. No FileVisitOption is given, so
     * symbolic links are deleted themselves rather than followed. Below API 26 this does nothing.
     * An IOException stops the walk and reaches the caller as an UncheckedIOException.
     */
    private void deleteDirectory26andAbove(final int i) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Path p1 = Paths.get(input[i]);
            try {
                // A depth of Integer.MAX_VALUE means the whole tree is walked.
                Files.walkFileTree(p1, EnumSet.noneOf(FileVisitOption.class), Integer.MAX_VALUE,
                        new SimpleFileVisitor<Path>() {
                            @Override
                            public FileVisitResult postVisitDirectory(final Path dir, final IOException e) throws IOException {
                                // A non-null e means listing this directory failed; rethrowing it
                                // stops the walk instead of deleting a directory that may still
                                // hold entries.
                                if (e == null) {
                                    Files.delete(dir);
                                } else {
                                    // directory iteration failed
                                    throw e;
                                }
                                return FileVisitResult.CONTINUE;
                            }

                            @Override
                            public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs) throws IOException {
                                Files.delete(file);
                                return FileVisitResult.CONTINUE;
                            }
                        }
                );
            } catch (IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }
    }

    /**
     * Handles items in order. The first IOException closes that item's streams, reports an error
     * and returns, so earlier items stay copied and later ones are never tried. For example, with
     * 3 items and a failure at i=1, item 0 remains and item 2 is skipped. Only IOException is
     * caught here.
     */
    private void processCopy() {
        if (outputParents == null || input == null || outputParents.length == 0 || input.length == 0) {
            error("Invalid selection");
            return;
        }
        updateProgress(-1);
        for (int i = 0; i < input.length; i++) {
            InputStream is = null;
            OutputStream os = null;
            try {
                boolean contentInput, contentOutput;
                contentInput = DocumentTreeHelper.IsContentPath(input[i]);
                contentOutput = DocumentTreeHelper.IsContentPath(outputParents[i]);
                if (!contentInput && !contentOutput) {
                    File from = new File(input[i]);
                    if (!from.isDirectory()) {
                        //copy file
                        is = new FileInputStream(input[i]);
                        os = new FileOutputStream(new File(outputParents[i], outputChildren[i]));
                        byte[] buffer = new byte[copyBuffer];
                        int length;
                        // read returns -1 at end of stream, which ends the loop. A stop ends it
                        // early and leaves a partial output file.
                        while (!closeRequested && (length = is.read(buffer)) > 0) {
                            os.write(buffer, 0, length);
                        }
                        // add new file to MediaStore
                        new MediaQueryHelper().UpdateFile(this, new File(outputParents[i], outputChildren[i]).getAbsolutePath());
                    } else {
                        //copy directory
                        File newDir = new File(outputParents[i], outputChildren[i]);
                        newDir.mkdirs();
                        // copyDirectory copies the whole tree in one call without checking
                        // closeRequested, so a stop is only seen after it returns.
                        FileUtils.copyDirectory(from, newDir);
                    }
                } else if (!contentInput && contentOutput) {
                    // copy from local to content
                    File from = new File(input[i]);
                    if (!from.isDirectory()) {
                        //copy file
                        Uri file = DocumentTreeHelper.CreateChild(getApplicationContext(), Uri.parse(outputParents[i]), outputChildren[i]);
                        is = new FileInputStream(from);
                        os = DocumentTreeHelper.GetOutputStream(getApplicationContext(), file);
                        byte[] buffer = new byte[copyBuffer];
                        int length;
                        while (!closeRequested && (length = is.read(buffer)) > 0) {
                            os.write(buffer, 0, length);
                        }
                    } else {
                        //copy directory
                        Uri newDir = DocumentTreeHelper.CreateFolder(getApplicationContext(), Uri.parse(outputParents[i]), outputChildren[i]);
                        // The new folder's URI is handed over as a string; copying its contents is
                        // left to the helper.
                        DocumentTreeHelper.CopyPathFolderToContentFolder(getApplicationContext(), input[i], newDir.toString());
                    }
                } else if (contentInput && contentOutput) {
                    // copy from content to content
                    if (DocumentTreeHelper.ContentIsDir(getApplicationContext(), input[i])) {
                        // copy dir
                        Uri newDir = DocumentTreeHelper.CreateFolder(getApplicationContext(), Uri.parse(outputParents[i]), outputChildren[i]);
                        DocumentTreeHelper.CopyContentFolderToContentFolder(getApplicationContext(), input[i], newDir.toString());
                    } else {
                        // copy file
                        DocumentTreeHelper.CopyContentFileToContentFile(getApplicationContext(), input[i], outputParents[i], outputChildren[i]);
                    }
                } else if (contentInput && !contentOutput) {
                    // copy from content to local
                    if (DocumentTreeHelper.ContentIsDir(getApplicationContext(), input[i])) {
                        // copy dir
                        File newDir = new File(outputParents[i], outputChildren[i]);
                        DocumentTreeHelper.CopyContentFolderToPathFolder(getApplicationContext(), input[i], newDir.getAbsolutePath());
                    } else {
                        // copy file
                        DocumentTreeHelper.CopyContentFileToPathFile(getApplicationContext(), input[i], outputParents[i]);
                    }
                }
            } catch (IOException e) {
                IOUtils.closeQuietly(is, os);
                error(e.getMessage());
                return;
            }
            //Close the streams
            try {
                // Streams are opened only in the two stream-copy branches; the other routes leave
                // them null.
                if (is != null) is.close();
                if (os != null) os.close();
            } catch (IOException e) {
                error(e.getMessage());
                return;
            }
        }
        // Checked once after all items. After a stop, each later file item still opens its output
        // but copies nothing. For example, stopping during item 0 of 3 creates empty outputs for
        // items 1 and 2, and cancel() then removes the local outputs.
        if (closeRequested) cancel();
        else success();
    }

    /**
     * Local-to-local moves go through FileOperations. The other routes copy first and delete the
     * source only after the copy call returns. An item's exception reports an error and skips the
     * remaining items.
     */
    private void processMove() {
        if (outputParents == null || input == null || outputParents.length == 0 || input.length == 0) {
            error("Invalid selection");
            return;
        }
        updateProgress(-1);
        for (int i = 0; i < input.length; i++) {
            try {
                boolean contentInput, contentOutput;
                contentInput = DocumentTreeHelper.IsContentPath(input[i]);
                contentOutput = DocumentTreeHelper.IsContentPath(outputParents[i]);
                if (!contentInput && !contentOutput) {
                    File from = new File(input[i]);
                    File to = new File(outputParents[i], outputChildren[i]);
                    try {
                        // commons-io moveDirectory and moveFile try a rename first and fall back
                        // to copy and delete. They throw when the destination already exists.
                        if (from.isDirectory()) {
                            //move directory
                            FileUtils.moveDirectory(from, to);
                        } else {
                            //move file
                            FileUtils.moveFile(from, to);
                            // add new file to MediaStore
                            new MediaQueryHelper().UpdateFile(this, to.getAbsolutePath());
                        }
                    } catch (Exception e) {
                        error(e.getMessage());
                        return;
                    }
                } else if (!contentInput && contentOutput) {
                    // move from local to content
                    File from = new File(input[i]);
                    if (!from.isDirectory()) {
                        //move file
                        Uri file = DocumentTreeHelper.CreateChild(getApplicationContext(), Uri.parse(outputParents[i]), outputChildren[i]);
                        // try-with-resources closes both streams before the source is deleted,
                        // even when the loop is stopped.
                        try (InputStream is = new FileInputStream(from);
                             OutputStream os = DocumentTreeHelper.GetOutputStream(getApplicationContext(), file)) {
                            byte[] buffer = new byte[copyBuffer];
                            int length;
                            while (!closeRequested && (length = is.read(buffer)) > 0) {
                                os.write(buffer, 0, length);
                            }
                        }
                        // A stopped copy is incomplete, so the source stays.
                        if (!closeRequested) FileUtils.forceDelete(from);
                    } else {
                        //move directory
                        Uri newDir = DocumentTreeHelper.CreateFolder(getApplicationContext(), Uri.parse(outputParents[i]), outputChildren[i]);
                        DocumentTreeHelper.CopyPathFolderToContentFolder(getApplicationContext(), input[i], newDir.toString());
                        // The source directory is removed as soon as the copy helper returns.
                        FileUtils.deleteDirectory(from);
                    }
                } else if (contentInput && contentOutput) {
                    // move from content to content
                    if (DocumentTreeHelper.ContentIsDir(getApplicationContext(), input[i])) {
                        // move dir
                        Uri newDir = DocumentTreeHelper.CreateFolder(getApplicationContext(), Uri.parse(outputParents[i]), outputChildren[i]);
                        DocumentTreeHelper.CopyContentFolderToContentFolder(getApplicationContext(), input[i], newDir.toString());
                    } else {
                        // move file
                        DocumentTreeHelper.CopyContentFileToContentFile(getApplicationContext(), input[i], outputParents[i], outputChildren[i]);
                    }
                    // Runs after either copy branch, so the source document is deleted only once
                    // the copy call has returned without throwing.
                    DocumentTreeHelper.DeleteDocument(getApplicationContext(), Uri.parse(input[i]));
                } else if (contentInput && !contentOutput) {
                    // move from content to local
                    if (DocumentTreeHelper.ContentIsDir(getApplicationContext(), input[i])) {
                        // move dir
                        File newDir = new File(outputParents[i], outputChildren[i]);
                        DocumentTreeHelper.CopyContentFolderToPathFolder(getApplicationContext(), input[i], newDir.getAbsolutePath());
                    } else {
                        // move file
                        DocumentTreeHelper.CopyContentFileToPathFile(getApplicationContext(), input[i], outputParents[i]);
                    }
                    DocumentTreeHelper.DeleteDocument(getApplicationContext(), Uri.parse(input[i]));
                }
            } catch (Exception ex) {
                error(ex.getMessage());
                return;
            }
        }
        // Since the action is move, cancel() removes no outputs; it only marks the job as
        // cancelled.
        if (closeRequested) cancel();
        else success();
    }

    /**
     * Deletes each item in order and stops at the first failure, keeping the deletions already
     * made. The stop flag is never checked inside the loop, so every item is attempted.
     */
    private void processDelete() {
        if (input == null || input.length == 0) {
            error("Invalid selection");
            return;
        }
        updateProgress(-1);
        for (int i = 0; i < input.length; i++) {
            if (DocumentTreeHelper.IsContentPath(input[i])) {
                try {
                    DocumentTreeHelper.DeleteDocument(getApplicationContext(), Uri.parse(input[i]));
                } catch (Exception e){
                    error(e.getMessage());
                    return;
                }
            } else {
                File myObj = new File(input[i]);
                // File.delete handles plain files and empty directories in one call; the fallbacks
                // below run only when it returns false.
                if (!myObj.delete()) {
                    try {
                        if (myObj.isDirectory()) {
                            //delete directory
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                // On API 26+ the NIO walker is used; below that, commons-io
                                // deleteDirectory removes the tree.
                                deleteDirectory26andAbove(i);
                            } else {
                                FileUtils.deleteDirectory(myObj);
                            }
                        } else {
                            //delete file
                            FileUtils.forceDelete(myObj);
                        }
                    } catch (Exception ex) {
                        error(ex.getMessage());
                        return;
                    }
                }
            }
        }
        // For delete, cancel() removes nothing and only marks the job as cancelled.
        if (closeRequested) cancel();
        else success();
    }
}
