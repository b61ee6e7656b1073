/*
 * Mutable progress record. Numeric fields default to 0, and the path, error text and updateType
 * default to null.
 */
package com.fendefen.unzip.nativeCompression.models;

public class Update {
    public long totalFiles;
    public long curFiles;
    public long inSize;
    public long outSize;
    public long curBytes;
    public long totalBytes;
    public String currentFilePath;
    public UpdateType updateType;
    public String errorMsg;
}
