/*
 * Declares the hooks an archiver calls back into during an extract, test or list run: the open_
 * group and beforeOpen and openResult while an archive is being opened, setTotal, setCompleted,
 * setNumFiles and setCurrentFilePath for progress, prepareOperation and setOperationResult around
 * each item, and password, message and overwrite questions. Only extractResult has a body, so an
 * implementation must supply every other method.
 */
package com.fendefen.unzip.nativeCompression.callbacks;

/**
 * Progress, password and control hooks for an extract, test or list operation. Each long return
 * is a status code handed back to the archiver: 0 goes on, E_ABORT stops.
 */
public interface ExtractCallback {
    long open_CheckBreak();
    boolean open_WasPasswordAsked();
    long open_SetTotal(long files, long bytes);
    long open_SetCompleted(long files, long bytes);
    void open_ClearPasswordWasAskedFlag();
    long open_GetPasswordIfAny(String password);
    long open_CryptoGetTextPassword(String password);
    void beforeOpen(String format);
    void openResult(String format, long result, boolean encrypted);
    long thereAreNoFiles();
    long setTotal(long total);
    long setCompleted(long completed);
    long setNumFiles(long count);
    long setCurrentFilePath(String filePath, long fileSize);

    /**
     * The empty default lets an implementation skip this hook, unlike every other method here.
     */
    default void extractResult(long result) {
    }

    long showMessage(String message);
    long messageError(String message);
    void addErrorMessage(String message);
    long prepareOperation(String filePath, boolean isFolder, int opType, long blockSize);
    long setOperationResult(int opRes, long blockIndex, boolean encrypted);
    String guiGetPassword();
    void guiSetPassword(String password);
    boolean guiIsPasswordSet();
    String cryptoGetTextPassword(String password);
    long setPassword(String password);
    long setRatioInfo(long inSize, long outSize);
    /**
     * The int answer parameter is passed in alongside the names, times and sizes of both files;
     * the long return carries the status code back.
     */
    long askOverwrite(String existName, long existTime, long existSize, String newName, long newTime, long newSize, int answer);
    long askWrite(String newName, int isFolder, long attributes, long size, String newPath, String newName2, int answer);
}
