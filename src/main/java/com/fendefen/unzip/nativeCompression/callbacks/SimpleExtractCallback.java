/*
 * Default ExtractCallback that lets native extraction run without prompting. Nearly every hook
 * ignores its arguments and returns 0. The password hooks keep nothing, and the overwrite hooks
 * answer 0 whatever they are given. The only state is the cancelled flag, which open_CheckBreak
 * polls, and lastError, which holds the latest error text. The class is not final, so subclasses
 * can override single hooks.
 */
package com.fendefen.unzip.nativeCompression.callbacks;

public class SimpleExtractCallback implements ExtractCallback {

    /**
     * Returned by open_CheckBreak once cancelled is set. It is protected so that subclasses can
     * return the same code from their own checks.
     */
    protected static final long E_ABORT=2147500036L;
    /**
     * Volatile so that a cancel set on another thread is seen by the thread polling
     * open_CheckBreak.
     */
    public volatile boolean cancelled=false;
    /**
     * Starts empty and keeps only the last message written. It is not volatile, so a reader on
     * another thread may see a stale value.
     */
    public String lastError="";
    @Override
    public long open_CheckBreak() {
        // Cancellation is reported only through this check. Other progress hooks keep returning 0
        // after cancelled is set.
        if(cancelled){
            return(E_ABORT);
        } else{
            return(0);
        }
    }
    @Override
    public boolean open_WasPasswordAsked() {
        return false;
    }
    @Override
    public long open_SetTotal(long files, long bytes) {
        return 0;
    }
    @Override
    public long open_SetCompleted(long files, long bytes) {
        return 0;
    }
    @Override
    public void open_ClearPasswordWasAskedFlag() {}
    @Override
    public long open_GetPasswordIfAny(String password) {
        return 0;
    }
    @Override
    public long open_CryptoGetTextPassword(String password) {
        return 0;
    }
    @Override
    public void beforeOpen(String format) {
    }
    @Override
    public void openResult(String format, long result, boolean encrypted) {
    }
    @Override
    public long thereAreNoFiles() {
        return 0;
    }
    @Override
    public long setTotal(long completed) {
        return 0;
    }
    @Override
    public long setCompleted(long completed) {
        return 0;
    }
    @Override
    public long setNumFiles(long count) {
        return 0;
    }
    @Override
    public long setCurrentFilePath(String filePath, long fileSize) {
        return 0;
    }
    @Override
    public void extractResult(long result) {
    }
    @Override
    public long showMessage(final String message) {
        return 0;
    }
    @Override
    public long messageError(final String message) {
        // Unlike addErrorMessage, this stores null or empty messages too, so such a call
        // overwrites an earlier error.
        lastError=message;
        return 0;
    }
    @Override
    public void addErrorMessage(String message) {
        // Null or empty messages are skipped, so a blank call cannot wipe the previous error.
        if(message!=null&&!message.isEmpty()){
            lastError=message;
        }
    }

    @Override
    public long prepareOperation(String filePath, boolean isFolder, int opType, long blockSize) {
        return 0;
    }

    @Override
    public long setOperationResult(int opRes, long blockIndex, boolean encrypted) {
        // Any nonzero per-item result becomes E_FAIL, for example opRes 2 returns 2147500037,
        // while 0 returns 0. blockIndex and encrypted are ignored.
        if(opRes!=0){
            // HRESULT E_FAIL
            return(2147500037L);
        }
        return 0;
    }

    @Override
    public String guiGetPassword() {
        return "";
    }
    @Override
    public void guiSetPassword(String password) {}
    @Override
    public boolean guiIsPasswordSet() {
        return false;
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
    public long setRatioInfo(long inSize, long outSize) {
        return 0;
    }
    @Override
    public long askOverwrite(String existName, long existTime, long existSize, String newName, long newTime, long newSize,
            int answer) {
        return 0;
    }
    @Override
    public long askWrite(String newName, int isFolder, long attributes, long size, String newPath, String newName2,
            int answer) {
        return 0;
    }
}
