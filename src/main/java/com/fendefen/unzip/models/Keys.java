/*
 * Holds shared identifiers: four integer request codes, which are static but not final, plus three
 * broadcast action and extra strings.
 */
package com.fendefen.unzip.models;

public class Keys
{
    public static int filePickerRequestCode = 7879;
    public static int allFilesRequestCode = 5567;
    public static int backgroundPickerCode = 6521;
    public static int permissionRequestCode = 9000;
    public static final String actionBrowseBroadcast = "com.fendefen.unzip.broadcast.browse";
    public static final String actionJobBroadcast = "com.fendefen.unzip.broadcast.job";
    public static final String extraJob = "com.fendefen.unzip.extra.job";
}
