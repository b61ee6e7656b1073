/*
 * Extract result holder: ResultCode starts at -1 and Message is empty until a caller assigns them.
 */
package com.fendefen.unzip.nativeCompression.models;

public class NativeExtractResult {
    public int ResultCode=-1;
    public String Message="";
}
