/*
 * Declares the hooks an update operation calls back into: progress and ratio counts, per-file
 * stream requests and results, error text, scan progress and break checks. Every method except
 * addErrorMessage returns a long status.
 */
package com.fendefen.unzip.nativeCompression.callbacks;

public interface UpdateCallback {
    long checkBreak();
    long setTotal(long totalBytes);
    long setCompleted(long completedBytes);
    long setRatioInfo(long inBytes, long outBytes);
    long getStream(String filePath, boolean isDirectory);
    long setOperationResult(long opRes);
    void addErrorMessage(String message);

    long scanProgress(long files, long bytes, String path);
    long openCheckBreak();

    long openSetCompleted(long files, long bytes);

    long setNumFiles(long numFiles);

    long startArchive(String additionalCompression,boolean askExtractMode);
}
