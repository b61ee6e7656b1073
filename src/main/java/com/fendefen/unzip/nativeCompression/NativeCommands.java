/*
 * Bridges Java to native archive code. Load brings in three shared libraries and then calls the
 * native init; the native methods that extract, list and create archives are usable only after
 * that. The codec and format lists start empty: each getter calls the native
 * loadAllCodecsAndFormats while its list is empty, then returns the list as it stands.
 */
package com.fendefen.unzip.nativeCompression;

import com.fendefen.unzip.nativeCompression.callbacks.ExtractCallback;
import com.fendefen.unzip.nativeCompression.callbacks.UpdateCallback;
import com.fendefen.unzip.nativeCompression.models.NativeArchiveFormat;
import com.fendefen.unzip.nativeCompression.models.NativeArchiveItemList;
import com.fendefen.unzip.nativeCompression.models.NativeCodec;

import java.util.ArrayList;
import java.util.List;

public class NativeCommands {

    private List<NativeArchiveFormat> supportedFormats = new ArrayList<>();
    private List<NativeCodec> supportedCodecs = new ArrayList<>();

    /**
     * Builds a codec entry from the given values and appends it to supportedCodecs without
     * checking for duplicates.
     */
    private void addSupportedCodec(int index, long id, boolean encoder, String name) {
        NativeCodec codec = new NativeCodec(index, id, encoder, name);
        supportedCodecs.add(codec);
    }

    private void addSupportedFormat(int index, String extension, boolean updateEnabled, boolean kept, String signatures, String mime, String name) {
        // The constructor takes mime and name before signatures, so its argument order differs
        // from this method's parameter order.
        NativeArchiveFormat format = new NativeArchiveFormat(index, extension, updateEnabled, kept, mime, name, signatures);
        supportedFormats.add(format);
    }

    private void loadAllCodecsFormats() {
        loadAllCodecsAndFormats();
    }
    /**
     * System.loadLibrary throws UnsatisfiedLinkError if a library is absent. The native init can
     * run only after its library is loaded, so it comes last.
     */
    public void Load() {
        System.loadLibrary("Rar");
        System.loadLibrary("7z");
        System.loadLibrary("nativearchiver");

        init();
    }

    public List<NativeCodec> getSupportedCodecs() {
        // If loading adds nothing, the list stays empty and every later call runs the native load
        // again.
        if (this.supportedCodecs.isEmpty()) {
            this.loadAllCodecsFormats();
        }
        return supportedCodecs;
    }

    public List<NativeArchiveFormat> getSupportedFormats() {
        if (this.supportedFormats.isEmpty()) {
            this.loadAllCodecsFormats();
        }
        return supportedFormats;
    }

    public static native void init();
    public native int extractArchive(String archive, String outputDirectory, ExtractCallback extractCallback, String password);
    public native int extractArchiveEx(String archive, String outputDirectory, ExtractCallback extractCallback, String password, String[] items, int overwriteMode, boolean testOnly);
    public native int createArchive(String outFileName, String[] inputPaths, int numFiles, int compressionLevel, int dictionarySize, int fb, boolean solid, boolean multiThreadMF, long volumeSize, String method, String methodOptions, int formatIndex, boolean encryptHeader, boolean compressSymbolicLinks, String password, boolean storeHardLink, UpdateCallback updateCallback);
    public native void loadAllCodecsAndFormats();
    public native int listArchive(String inputFile, NativeArchiveItemList nativeArchiveItemList, String password);
    public native void print7zInfo();
}
