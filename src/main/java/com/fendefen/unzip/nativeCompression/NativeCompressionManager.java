/*
 * Runs archive jobs through NativeCommands, accepting either file-system paths or content
 * (document-tree) paths. Content inputs are first copied into a temp folder, because the native
 * calls work only on local files. Results meant for a content location are written locally and
 * then copied there, and the staged copies are deleted afterwards. Before listing or extracting, a
 * split archive is resolved to its first volume and checked for gaps in its volume numbers; a gap
 * gives ERROR_MISSING_VOLUME. The constructor loads the native libraries, so each instance is
 * ready for native calls once built.
 */
package com.fendefen.unzip.nativeCompression;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.fendefen.unzip.helpers.DocumentTreeHelper;
import com.fendefen.unzip.helpers.PathHelper;
import com.fendefen.unzip.models.ArchiveFormat;
import com.fendefen.unzip.nativeCompression.callbacks.ExtractCallback;
import com.fendefen.unzip.nativeCompression.callbacks.UpdateCallback;
import com.fendefen.unzip.nativeCompression.models.NativeArchiveItemList;
import com.fendefen.unzip.nativeCompression.models.NativeBrowseResult;
import com.fendefen.unzip.nativeCompression.models.NativeExtractResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

import fileutils.FileExtensions;

import org.json.JSONObject;

public class NativeCompressionManager {

    /**
     * Overwrite modes handed to the native extractArchiveEx and to the copy into a content tree.
     */
    public static final int OVERWRITE_REPLACE = 0;
    public static final int OVERWRITE_SKIP = 1;
    public static final int OVERWRITE_KEEP_BOTH = 2;

    /**
     * Returned by CreateArchive, before any native call, for a format none of its branches
     * handles.
     */
    public static final int ERROR_UNSUPPORTED_FORMAT = -3;

    Context context;

    public NativeCompressionManager(Context context) {
        this.context = context;
        // The nativeCommands field initializer runs before this constructor body, even though the
        // field is declared at the end of the class.
        nativeCommands.Load();
    }

    public int CreateArchive(
                Context context,
                String outputPath,
                String outputArchiveFilename,
                ArchiveFormat archiveFormat,
                String[] filesToArchive,
                String filePassword,
                UpdateCallback uc
            ) {
        // Default CreateOptions: level 5, names encrypted for 7z, and ZipCrypto rather than AES256
        // for zip.
        return CreateArchive(context, outputPath, outputArchiveFilename, archiveFormat, filesToArchive, filePassword, uc, new CreateOptions());
    }

    public NativeExtractResult ExtractArchive(Context context, String archiveFile, String outputPath, ExtractCallback progressCallback, String archivePassword) {
        return ExtractArchive(context, archiveFile, outputPath, progressCallback, archivePassword, new ExtractOptions());
    }

    /**
     * Lists the files in an archive as JSON objects in Content. ResultCode is the native list
     * code, or ERROR_MISSING_VOLUME when a volume is missing.
     */
    public NativeBrowseResult GetArchiveContents (Context context, String inputFile, String password) {

        NativeBrowseResult nativeBrowseResult = new NativeBrowseResult();

        String archive = inputFile, tempFolder = "";

        // Every split volume of a content archive is copied into one temp folder under its display
        // name. A volume whose copy throws is left out, which the gap check below can then catch.
        if (DocumentTreeHelper.IsContentPath(inputFile)) {
            ArrayList<String> filesToConvert = DocumentTreeHelper.getAllSplitVolumes(context, inputFile);
            ArrayList<String> archiveList = new ArrayList<>();
            tempFolder = PathHelper.GetTempFolder(context);
            for (int i = 0; i < filesToConvert.size(); i++) {
                try {
                    String contentPath = filesToConvert.get(i);
                    JSONObject fileData = DocumentTreeHelper.GetContentData(context, contentPath, -2);
                    String displayName = localFileName(fileData.getString("displayName"));
                    File destPath = new File(tempFolder, displayName);
                    DocumentTreeHelper.CopyContentFileToPathFile(context, contentPath, destPath.getAbsolutePath());
                    archiveList.add(destPath.getAbsolutePath());
                } catch (Exception ex) {

                }
            }

            if (archiveList.size() > 0) {
                // The primary volume is looked up among the local copies. For example, copies
                // a.7z.002 and a.7z.001 resolve to the temp folder's a.7z.001.
                String destVolume = getPrimaryVolumePath(archiveList.get(0));
                archive = destVolume.length() > 0  ? destVolume : inputFile;
            }
        } else {
            String primary = getPrimaryVolumePath(archive);
            if (primary.length() > 0) {
                archive = primary;
            }
        }

        // A gap ends the call before the native list; the staging folder, if any, is removed
        // first.
        if (getMissingVolumeName(archive) != null) {
            if (tempFolder.length() > 0) FileUtils.deleteQuietly(new File(tempFolder));
            nativeBrowseResult.ResultCode = ERROR_MISSING_VOLUME;
            return nativeBrowseResult;
        }

        File archiveFile = new File(archive);

        if (archiveFile.exists()) {
            NativeArchiveItemList nativeArchiveItemList = new NativeArchiveItemList();

            // A null password is sent as an empty string.
            nativeBrowseResult.ResultCode = nativeCommands.listArchive(archive, nativeArchiveItemList, password == null ? "" : password);

            // Content is filled only for code 0; -88 and any other code return with Content empty.
            if (nativeBrowseResult.ResultCode == -88) {
            } else if (nativeBrowseResult.ResultCode == 0) {
                List<NativeArchiveItemList.NativeArchiveItem> itemList = nativeArchiveItemList.getItems();
                for (int i = 0; i < itemList.size(); i++) {

                    NativeArchiveItemList.NativeArchiveItem archiveFileItem = itemList.get(i);

                    JSONObject contentObject = getContentFromArchiveItem(
                            archiveFileItem.getItemPath(),
                            archiveFileItem.getItemUnPackedSize(),
                            archiveFileItem.getItemDateTime(),
                            archiveFileItem.isFolder());

                    // Directories and items whose conversion failed come back null and are
                    // skipped.
                    if (contentObject != null) {
                        nativeBrowseResult.Content.put(contentObject);
                    }
                }
            }

            // The temp folder is removed only for content inputs, after listing, because the
            // native call needed the local copies.
            if (DocumentTreeHelper.IsContentPath(inputFile)) {
                if (tempFolder.length() > 0) {
                    File tempFolderObject = new File(tempFolder);
                    if (tempFolderObject.exists()) {
                        try {
                            FileUtils.forceDelete(new File(tempFolder));
                        } catch (Exception ex) {

                        }
                    }
                }
            }
        } else if (tempFolder.length() > 0) {
            // No staged copy to list; the temp folder goes all the same.
            FileUtils.deleteQuietly(new File(tempFolder));
        }

        return nativeBrowseResult;
    }

    /**
     * Copies every split volume of a content archive into a temp folder. Returns {primary volume
     * path, temp folder}, or the input path when nothing was copied. ExtractArchive accepts this
     * pair through ExtractOptions.staged so staging is not repeated, and it deletes the folder
     * afterwards.
     */
    public String[] StageContentArchive(Context context, String inputFile) {
        ArrayList<String> filesToConvert = DocumentTreeHelper.getAllSplitVolumes(context, inputFile);
        ArrayList<String> archiveList = new ArrayList<>();
        String tempFolder = PathHelper.GetTempFolder(context);
        for (int i = 0; i < filesToConvert.size(); i++) {
            try {
                String contentPath = filesToConvert.get(i);
                JSONObject fileData = DocumentTreeHelper.GetContentData(context, contentPath, -2);
                String displayName = localFileName(fileData.getString("displayName"));
                File destPath = new File(tempFolder, displayName);
                DocumentTreeHelper.CopyContentFileToPathFile(context, contentPath, destPath.getAbsolutePath());
                archiveList.add(destPath.getAbsolutePath());
            } catch (Exception ex) {

            }
        }
        String archive = inputFile;
        if (archiveList.size() > 0) {
            String destVolume = getPrimaryVolumePath(archiveList.get(0));
            archive = destVolume.length() > 0  ? destVolume : inputFile;
        }

        return new String[] { archive, tempFolder };
    }

    /**
     * Archives the given paths into outputArchiveFilename and returns the native result code.
     * Codes 0 and 1 keep the archive; any other code removes it and its temp siblings.
     */
    public int CreateArchive(
            Context context,
            String outputPath,
            String outputArchiveFilename,
            ArchiveFormat archiveFormat,
            String[] filesToArchive,
            String filePassword,
            UpdateCallback uc,
            CreateOptions options
    ) {

        int resultCode = 0;
        String outputFile = "",
                password_key = "",
                compressionMethod = "",
                compressionOptions = "";
        // Defaults that the per-format branches below override. 0x1000000 is 16,777,216 bytes, and
        // wordSize is passed as the native fb argument.
        int dictionarySize = 0x1000000,
                wordSize = 32,
                compressionLevel = 9,
                formatIndex = 0;
        boolean encryptFileNames = false,
            storeHardLink = true,
                compressSymbolicLinks = false,
                solidArchive = false,
                multiThreaded = false;
        long splitVolumeSize = 0;

        if (options == null) {
            options = new CreateOptions();
        }

        // The native call receives this count together with archivePaths, one slot per input.
        int totalFiles = filesToArchive.length;

        String[] archivePaths = new String[totalFiles];


        // For a content destination, the archive is built in a temp file with the same extension.
        // Any existing child of that name is deleted first, so CreateChild later does not meet it.
        if (DocumentTreeHelper.IsContentPath(outputPath)) {
            String tempFile = PathHelper.GetTempFile(context, FileExtensions.getExtension(outputArchiveFilename));
            if (DocumentTreeHelper.ChildExists(context, outputPath, outputArchiveFilename)) {
                Uri file = DocumentTreeHelper.GetChildUri(context, outputPath, outputArchiveFilename);
                try {
                    DocumentTreeHelper.DeleteDocument(context, file);
                } catch (Exception ex) { }
            }

            outputFile = tempFile;
        } else {
            File destOutputFile = new File(outputPath, outputArchiveFilename);
            outputFile = destOutputFile.getAbsolutePath();
            // A local destination is cleared first, so the native call writes a fresh file.
            if (destOutputFile.exists()) destOutputFile.delete();
        }

        for (int i = 0; i < filesToArchive.length; i++) {
            String fname = filesToArchive[i];
            // Content inputs are copied to local paths: folders recursively under their display
            // name in a temp folder, files under their own name. If the copy throws, the slot
            // stays null.
            if (DocumentTreeHelper.IsContentPath(fname)) {


                try {
                    JSONObject fileData = DocumentTreeHelper.GetContentData(context, filesToArchive[i], -2);
                    if (fileData.getBoolean("isDirectory")) {
                        String tempFolder = PathHelper.GetTempFolder(context);
                        if (!tempFolder.endsWith("/")) tempFolder += "/";
                        fname = tempFolder + localFileName(fileData.getString("displayName"));
                        new File(fname).mkdirs();
                        DocumentTreeHelper.CopyContentFolderToPathFolder(context, filesToArchive[i], fname);
                        archivePaths[i] = fname;
                    } else {
                        // Staged under its own name, so the archive entry keeps the document's name.
                        String targetFilename = new File(PathHelper.GetTempFolder(context), localFileName(fileData.getString("displayName"))).getAbsolutePath();
                        DocumentTreeHelper.CopyContentFileToPathFile(context, filesToArchive[i], targetFilename);
                        archivePaths[i] = targetFilename;
                    }
                } catch (Exception ex) {

                }
            } else {
                archivePaths[i] = filesToArchive[i];
            }
        }

        // The option level replaces the default 9; Tar and Wim then set it to -1.
        compressionLevel = options.level;

        // 7z keeps formatIndex 0 and LZMA2, and sets a password only when one is given, so an
        // empty string still counts. It passes Integer.MIN_VALUE as the split size; every other
        // format passes 0.
        if (archiveFormat == ArchiveFormat.format_SevenZip) {
            if (filePassword != null) {
                encryptFileNames = options.encryptNames;
                password_key = filePassword;
            }
            compressionMethod = "LZMA2";
            compressSymbolicLinks = true;
            splitVolumeSize = Integer.MIN_VALUE;
        } else if (archiveFormat == ArchiveFormat.format_Zip
                || archiveFormat == ArchiveFormat.format_Jar
                || archiveFormat == ArchiveFormat.format_Apk) {
            // Each branch passes its own native format index. Zip, Jar and Apk share index 52 and
            // Deflate.
            formatIndex = 52;
            compressionMethod = "Deflate";
            dictionarySize = -1;
            if (filePassword != null) {
                // Zip never encrypts names, because encryptFileNames is set only in the 7z branch.
                compressionOptions = options.zipAes ? "AES256" : "ZipCrypto";
                password_key  = filePassword;
            }
        } else if (archiveFormat == ArchiveFormat.format_Bzip2) {
            formatIndex  = 4;
            // 0x0E1000 is 921,600 bytes, which is 900 KiB.
            dictionarySize = 0x0E1000;
            wordSize = -1;
        } else if (archiveFormat == ArchiveFormat.format_Gzip) {
            formatIndex  = 16;
            dictionarySize = -1;
            wordSize = -1;
        } else if (archiveFormat == ArchiveFormat.format_Tar) {
            formatIndex  = 41;
            compressionLevel = -1;
            dictionarySize = -1;
            wordSize = -1;
            storeHardLink = false;
        } else if (archiveFormat == ArchiveFormat.format_Wim) {
            formatIndex  = 48;
            compressionLevel = -1;
            dictionarySize = -1;
            wordSize = -1;
            storeHardLink = false;
        } else if (archiveFormat == ArchiveFormat.format_Xz) {
            formatIndex  = 50;
        } else {
            // Only the seven listed formats reach the native call.
            return ERROR_UNSUPPORTED_FORMAT;
        }

        // solidArchive and multiThreaded are false in every branch.
        resultCode = nativeCommands.createArchive(
                outputFile, archivePaths, totalFiles,
                compressionLevel, dictionarySize,wordSize, solidArchive, multiThreaded,
                splitVolumeSize, compressionMethod, compressionOptions, formatIndex, encryptFileNames,
                compressSymbolicLinks, password_key, storeHardLink, uc);

        for (int i =0; i < filesToArchive.length; i++) {

            // A content input whose copy failed has no temp path.
            if (DocumentTreeHelper.IsContentPath(filesToArchive[i]) && archivePaths[i] != null) {
                File target = new File(archivePaths[i]);
                if (target.isDirectory()) {
                    try {
                        FileUtils.forceDelete(new File(archivePaths[i]));
                    } catch (Exception ex) {

                    }
                } else {
                    target.delete();
                }
            }
        }

        // Result code 0 or 1: keep the archive, otherwise remove partial output
        if (resultCode == 0 || resultCode == 1 ) {
            // If the output location is a content path, copy the archive there
            if (DocumentTreeHelper.IsContentPath(outputPath)) {
                // A new child is created in the content folder, the local archive is copied into
                // it, and the temp file is then deleted.
                DocumentTreeHelper.CopyPathFileToContentFile(context, outputFile, DocumentTreeHelper.CreateChild(context,
                        Uri.parse(outputPath), outputArchiveFilename).toString());
                File offlineFile = new File(outputFile);
                if (offlineFile.exists())
                    offlineFile.delete();
            }

        } else {
            // For any code other than 0 or 1, the output and its temp siblings are removed.
            deletePartialOutput(outputFile);
        }


        return resultCode;
    }


    /**
     * Extracts or tests an archive and returns the native code, or ERROR_MISSING_VOLUME.
     * Extraction writes to a temp folder when outputPath is a content path, and the result is then
     * copied into that tree.
     */
    public NativeExtractResult ExtractArchive(Context context, String archiveFile, String outputPath,
                                        ExtractCallback progressCallback, String archivePassword, ExtractOptions extractOptions) {

        String offlineArchive = "", offlineOutput = "", offlineTempFolder = "",
                encryptionPassword = archivePassword == null ? "" : archivePassword;
        NativeExtractResult nativeExtractResult = new NativeExtractResult();
        boolean resNeedCopy = false;

        if (extractOptions == null) extractOptions = new ExtractOptions();

        if (DocumentTreeHelper.IsContentPath(archiveFile)) {
            // A pair staged earlier by StageContentArchive is reused as given; otherwise staging
            // happens here.
            String[] staged = extractOptions.staged == null ? StageContentArchive(context, archiveFile) : extractOptions.staged;
            offlineArchive = staged[0];
            offlineTempFolder = staged[1];
        } else {
            // A local input is switched to its first volume when that volume exists next to it.
            offlineArchive = getPrimaryVolumePath(archiveFile);
            offlineArchive = offlineArchive.length() > 0 ? offlineArchive : archiveFile;
        }

        if (getMissingVolumeName(offlineArchive) != null) {

            if (DocumentTreeHelper.IsContentPath(archiveFile)) {
                File offlineArchiveFile = new File(offlineArchive);
                if (offlineArchiveFile.exists())
                    offlineArchiveFile.delete();
                // The other staged volumes are in the temp folder.
                if (offlineTempFolder.length() > 0) FileUtils.deleteQuietly(new File(offlineTempFolder));
            }

            nativeExtractResult.ResultCode = ERROR_MISSING_VOLUME;
            return nativeExtractResult;
        }

        // Copying back is needed only for a real extraction into a content path. A test-only run
        // gets an empty output directory and creates no folder.
        resNeedCopy = !extractOptions.testOnly && outputPath != null && DocumentTreeHelper.IsContentPath(outputPath);
        offlineOutput = extractOptions.testOnly ? "" : (resNeedCopy ? PathHelper.GetTempFolder(context) : outputPath);

        if (!extractOptions.testOnly) {
            File offlineOutputFile = new File(offlineOutput);
            if (!offlineOutputFile.exists())
                offlineOutputFile.mkdirs();
        }

        // The temp folder is extracted into with OVERWRITE_REPLACE; the caller's mode is applied
        // later by the copy into the content tree.
        nativeExtractResult.ResultCode = nativeCommands.extractArchiveEx(offlineArchive, offlineOutput, progressCallback, encryptionPassword, extractOptions.items, resNeedCopy ? OVERWRITE_REPLACE : extractOptions.overwriteMode, extractOptions.testOnly);

        // Deletes the staged primary volume; the other staged volumes go with the temp folder
        // below.
        if (DocumentTreeHelper.IsContentPath(archiveFile)) {
            File offlineArchiveFile = new File(offlineArchive);
            if (offlineArchiveFile.exists())
                offlineArchiveFile.delete();
        }

        if (resNeedCopy) {
            String saveRoot;
            // The new folder is created only if extraction left at least one entry. An empty
            // result sets saveRoot to "" and skips the copy.
            if (extractOptions.newFolderName != null && !extractOptions.newFolderName.isEmpty()) {
                String[] extracted = new File(offlineOutput).list();
                saveRoot = extracted != null && extracted.length > 0 ? DocumentTreeHelper.CreateFolder(context,
                        Uri.parse(outputPath), extractOptions.newFolderName).toString() : "";
            } else {
                saveRoot = outputPath;
            }

            if (!saveRoot.isEmpty())
                DocumentTreeHelper.CopyPathFolderToContentFolder(context, offlineOutput, saveRoot, extractOptions.overwriteMode);
            // The temp output is removed whether or not anything was copied.
            try {
                FileUtils.forceDelete(new File(offlineOutput));
            } catch (Exception ex) {

            }
        }

        // Runs only for content inputs, after extraction, since the native call read from these
        // copies.
        if (DocumentTreeHelper.IsContentPath(archiveFile)) {
            if (offlineTempFolder.length() > 0) {
                File tempFolderObject = new File(offlineTempFolder);
                if (tempFolderObject.exists()) {
                    try {
                        FileUtils.forceDelete(new File(offlineTempFolder));
                    } catch (Exception ex) {

                    }
                }
            }
        }

        return nativeExtractResult;
    }

    /**
     * items selects entries, where null presumably means all. staged takes a StageContentArchive
     * pair. newFolderName names a folder to create under a content output.
     */
    public static class ExtractOptions {
        public String[] items = null;
        public int overwriteMode = OVERWRITE_REPLACE;
        public boolean testOnly = false;
        public String[] staged = null;
        public String newFolderName = null;
    }

    /**
     * zipAes chooses AES256 over ZipCrypto for zip; encryptNames applies to 7z only; level
     * replaces the default compression level.
     */
    public static class CreateOptions {

        public boolean zipAes = false;
        public boolean encryptNames = true;
        public int level = 5;
    }
    /**
     * Keeps only the last path segment of a display name, so "x/y.zip" gives "y.zip". An empty
     * name, "." or ".." throws. Callers catch this, so that input is skipped.
     */
    private static String localFileName(String displayName) {
        String name = new File(displayName).getName();
        if (name.isEmpty() || name.equals(".") || name.equals("..")) {
            throw new IllegalArgumentException("Invalid file name: " + displayName);
        }
        return name;
    }

    /**
     * Deletes the output file and any sibling file whose name starts with "<output name>.tmp". For
     * out.7z this covers out.7z.tmp and out.7z.tmp2. Failures are ignored.
     */
    private static void deletePartialOutput(String outputFile) {

        try {
            File out = new File(outputFile);
            if (out.exists()) {
                out.delete();
            }
            File outDir = out.getParentFile();
            File[] tempArtifacts = outDir == null ? null : outDir.listFiles();

            if (tempArtifacts != null) {
                String tempPrefix = out.getName() + ".tmp";

                for (File tempArtifact : tempArtifacts) {
                    if (tempArtifact.isFile() && tempArtifact.getName().startsWith(tempPrefix)) {
                        tempArtifact.delete();
                    }
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Turns one archive item into a JSON row. Directories, and any failure outside the date
     * parsing, return null. The date is read as "Y-M-D H:M..." and a parse failure leaves
     * modifiedDate 0.
     */
    private JSONObject getContentFromArchiveItem(String name, long length, String date, boolean directory) {
        if (directory) return null;
        try {
            ArchiveFormat format = ArchiveFormat.GetArchiveFormatFromPath(context, name);

            long lastModified = 0;
            try {
                String[] splitTimeAndDate = date.split(" ");
                String strDate = splitTimeAndDate[0];
                String strTime = splitTimeAndDate[1];

                String[] dateParts = strDate.split("-");
                String[] timeParts = strTime.split(":");

                // Calendar.getInstance uses the default time zone, so the millisecond value
                // depends on it.
                Calendar calendar = Calendar.getInstance();
                calendar.clear();
                // Calendar months start at 0, hence the - 1. Seconds are not set from the date
                // string, so they and the milliseconds stay 0.
                calendar.set(Integer.parseInt(dateParts[0]), Integer.parseInt(dateParts[1]) - 1, Integer.parseInt(dateParts[2]),
                        Integer.parseInt(timeParts[0]), Integer.parseInt(timeParts[1]));

                lastModified = calendar.getTimeInMillis();
            } catch (Exception e) { }

            JSONObject content = new JSONObject();

            content.put("path", name);
            content.put("size", length);
            content.put("modifiedDate", lastModified);
            content.put("isDirectory", directory);
            content.put("displayName", FileExtensions.getFileName(name));
            content.put("formatName", format.Name);
            content.put("formatMime", format.Mime);
            content.put("isArchive", format.IsArchive);
            content.put("isArchiver", ArchiveFormat.IsArchiver(format));
            content.put("isCompressor", ArchiveFormat.IsCompressor(format));
            content.put("extractsToSingleFile", ArchiveFormat.ExtractsToSingleFile(format));
            content.put("extension", FileExtensions.getExtension(name));

            return content;
        } catch (Exception ex) {

        }
        return null;
    }

    /**
     * Returns the name of the first absent volume, or null. The first volume's numeric suffix
     * fixes the prefix and width. For a.7z.001, its folder's names matching "a.7z." plus three
     * digits are collected, and numbers from 1 up to the highest present are checked. With 001,
     * 002 and 004 present, the result is "a.7z.003". A name without a numeric suffix, or an
     * unreadable folder, gives null.
     */
    private String getMissingVolumeName(String firstVolume) {
        File firstFile = new File(firstVolume);

        String firstFileName = firstFile.getName();

        int extensionPos = firstFileName.lastIndexOf('.');
        if (extensionPos < 0) return null;

        String name = firstFileName.substring(0, extensionPos + 1);
        String firstVolSuffix = firstFileName.substring(extensionPos + 1);
        if (firstVolSuffix.length() == 0 || !TextUtils.isDigitsOnly(firstVolSuffix)) return null;
        File parent = firstFile.getParentFile();
        if (parent == null) return null;
        File[] volumes = parent.listFiles();
        if (volumes == null) return null;
        int width = firstVolSuffix.length();
        HashSet<Integer> present = new HashSet<>();
        int lastVol = 0;

        for (File volume : volumes) {
            String volumeName = volume.getName();
            // The length test keeps names with a different digit count out, such as a.7z.0001 when
            // the width is 3.
            if (volumeName.startsWith(name) && volumeName.length() == name.length() + width) {
                String volSuffix = volumeName.substring(name.length());
                if (TextUtils.isDigitsOnly(volSuffix)) {
                    int volNumber = Integer.parseInt(volSuffix);
                    present.add(volNumber);
                    if (volNumber > lastVol) lastVol = volNumber;
                }
            }
        }

        for (int v = Integer.parseInt(firstVolSuffix); v <= lastVol; v++) {
            if (!present.contains(v)) {
                // The missing number is zero-padded to the first volume's width.
                return name + String.format(Locale.US, "%0" + width + "d", v);
            }
        }

        return null;
    }

    /**
     * Maps any volume to the existing first volume, or returns the input. For "a.7z.002", it tries
     * a.7z.001, a.7z.01 and a.7z.1. For "a.part3.rar", it tries a.part001.rar, a.part01.rar and
     * a.part1.rar. The first candidate that exists wins.
     */
    private String getPrimaryVolumePath(String inputFile) {
        if (!inputFile.contains(".")) {
            return inputFile;
        }

        File file = new File(inputFile);
        String[] splitName = file.getName().split(Pattern.quote("."));
        String firstVolume = "";

        // Names with fewer than two dots, such as a.rar, are returned as they are.
        if (splitName.length <= 2) return inputFile;

        String next = splitName[splitName.length-1];
        String nextnext = splitName[splitName.length-2];

        if (TextUtils.isDigitsOnly(next)) {
            for (int j = 0; j < splitName.length - 1; j++) firstVolume += splitName[j] + ".";

            String[] firstVolNamePermutations = { "001", "01", "1" };

            for (String permutation : firstVolNamePermutations) {
                File file1 = new File(file.getParent(), firstVolume +  permutation);
                if (file1.exists())
                    return file1.getAbsolutePath();
            }

        } else if (TextUtils.isDigitsOnly(nextnext.replace("part", ""))) {
            String[] firstVolNamePermutations = { "part001", "part01", "part1" };

            for (String permutation : firstVolNamePermutations) {
                firstVolume = "";
                for (int j = 0; j < splitName.length; j++) {
                    firstVolume += (j == splitName.length - 2 ? permutation : splitName[j]) + ".";

                }
                // Drops the trailing dot that the loop appends after the last segment.
                firstVolume = firstVolume.substring(0, firstVolume.length()-1);
                File file1 = new File(file.getParent(), firstVolume);
                if (file1.exists())
                    return file1.getAbsolutePath();

            }
        }
        return inputFile;

    }

    NativeCommands nativeCommands = new NativeCommands();
    DocumentTreeHelper documentTreeHelper = new DocumentTreeHelper();

    /**
     * Returned as ResultCode when getMissingVolumeName finds a gap.
     */
    public static final int ERROR_MISSING_VOLUME = -4;

}
