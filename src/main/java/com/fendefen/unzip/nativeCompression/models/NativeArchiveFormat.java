/*
 * Describes one archive format with seven public fields that the constructor fills in parameter
 * order. Nothing here checks or copies the values, and any field can be reassigned afterwards, so
 * two holders of one instance see each other's changes.
 */
package com.fendefen.unzip.nativeCompression.models;

/**
 * One archive format entry. The fields are public and can be changed after construction.
 */
public class NativeArchiveFormat {

    public int formatLibIndex;
    public String formatExtension;
    public boolean formatUpdateEnabled;
    public boolean formatKeepName;
    public String formatMime;
    public String formatName;
    /**
     * Kept as a single String; it is stored as given and never split or parsed here.
     */
    public String formatSignatures;

    public NativeArchiveFormat(int lib, String extension, boolean updateEnabled, boolean keepName, String mime, String name, String signatures){
        this.formatLibIndex=lib;
        this.formatExtension=extension;
        this.formatUpdateEnabled=updateEnabled;
        this.formatKeepName=keepName;
        this.formatMime=mime;
        this.formatName=name;
        this.formatSignatures=signatures;
    }
}
