// Stand-in for the native archiver libraries (libRar, lib7z, libnativearchiver) behind
// NativeCommands' native methods: a Robolectric shadow that does the real work with
// commons-compress (7z, also with AES-256; tar, gzip, bzip2, xz and the other archivers it
// detects, such as ar, arj, cpio), xz, zip4j (zip with ZipCrypto and AES) and junrar (RAR 5, RAR 4
// and older), following shared/ARCHIVER.md. commons-compress can't encrypt a 7z header: with
// encryptHeader the content is encrypted and the names stay readable. What these packages cannot
// do (wim, disk images) returns an error code with a message.
package standin.archiver;

import com.fendefen.unzip.nativeCompression.NativeCommands;
import com.fendefen.unzip.nativeCompression.callbacks.ExtractCallback;
import com.fendefen.unzip.nativeCompression.callbacks.UpdateCallback;
import com.fendefen.unzip.nativeCompression.models.NativeArchiveItemList;

import com.github.junrar.Archive;
import com.github.junrar.exception.InitDeciphererFailedException;
import com.github.junrar.exception.RarException;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.apache.commons.compress.PasswordRequiredException;
import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.sevenz.SevenZMethod;
import org.apache.commons.compress.archivers.sevenz.SevenZMethodConfiguration;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipParameters;
import org.apache.commons.compress.compressors.xz.XZCompressorOutputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.tukaani.xz.LZMA2Options;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

@Implements(NativeCommands.class)
public class ShadowNativeCommands {
    static final int PASSWORD = -88, CANNOT_OPEN = -2, FAILED = 2, STOPPED = 255;

    /** A password is missing or wrong. */
    static class PasswordNeeded extends IOException {
        PasswordNeeded() {
            super("A password is needed, or the one given is wrong");
        }
    }

    /** The file is not an archive these packages can read. */
    static class Unsupported extends IOException {
        Unsupported(String message) {
            super(message);
        }
    }

    /** The caller asked to stop. */
    static class Stopped extends IOException {
    }

    /** Told of each entry while an archive is read; data is null when only listing. */
    interface EntryVisitor {
        void visit(String path, boolean folder, long size, long time, InputStream data) throws IOException;
    }

    @RealObject
    private NativeCommands realNativeCommands;

    /** The native libraries are replaced by this class: nothing is loaded. */
    @Implementation
    protected void Load() {
        NativeCommands.init();
    }

    @Implementation
    protected static void init() {
    }

    @Implementation
    protected void loadAllCodecsAndFormats() {
        // A fixed list of five codecs, unlike the native library, which reports the codecs it
        // actually provides when it loads.
        String[][] codecs = {{"0x21", "LZMA2"}, {"0x030101", "LZMA"}, {"0x040108", "Deflate"}, {"0x040202", "BZip2"}, {"0x06F10701", "7zAES"}};
        for (int i = 0; i < codecs.length; i++)
            ReflectionHelpers.callInstanceMethod(realNativeCommands, "addSupportedCodec", ClassParameter.from(int.class, i),
                    ClassParameter.from(long.class, Long.decode(codecs[i][0])), ClassParameter.from(boolean.class, true),
                    ClassParameter.from(String.class, codecs[i][1]));
        // A fixed format table, unlike the native library, whose formats and indexes come from the
        // library at load. The non-negative indexes here are the ones createArchive switches on,
        // and -1 marks the formats it has no writer for.
        String[][] formats = {{"0", "7z", "true", "37 7A BC AF 27 1C", "application/x-7z-compressed"},
                {"4", "bz2", "true", "42 5A 68", "application/x-bzip2"}, {"16", "gz", "true", "1F 8B 08", "application/gzip"},
                {"41", "tar", "true", "75 73 74 61 72", "application/x-tar"}, {"50", "xz", "true", "FD 37 7A 58 5A 00", "application/x-xz"},
                {"52", "zip", "true", "50 4B 03 04", "application/zip"},
                // read only: no format index to write them with
                {"-1", "rar", "false", "52 61 72 21 1A 07", "application/x-rar-compressed"}, {"-1", "ar", "false", "21 3C 61 72 63 68 3E", "application/ar"},
                {"-1", "arj", "false", "60 EA", "application/arj"}, {"-1", "cpio", "false", "30 37 30 37 30", "application/cpio"}};
        for (String[] f : formats)
            ReflectionHelpers.callInstanceMethod(realNativeCommands, "addSupportedFormat", ClassParameter.from(int.class, Integer.parseInt(f[0])),
                    ClassParameter.from(String.class, f[1]), ClassParameter.from(boolean.class, Boolean.parseBoolean(f[2])),
                    ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, f[3]),
                    ClassParameter.from(String.class, f[4]), ClassParameter.from(String.class, f[1]));
    }

    @Implementation
    protected void print7zInfo() {
        System.out.println("archiver stand-in: 7z, zip, tar, gzip, bzip2, xz, ar, arj, cpio, rar 5 and 4 through commons-compress, xz, zip4j and junrar");
    }

    @Implementation
    protected int listArchive(String inputFile, NativeArchiveItemList list, String password) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        try {
            read(new File(inputFile), password, false, (path, folder, size, time, data) ->
                    list.addItem(path, size, format.format(new Date(time)), folder));
            return 0;
        } catch (PasswordNeeded e) {
            return PASSWORD;
        } catch (IOException | RuntimeException e) {
            return CANNOT_OPEN;
        }
    }

    @Implementation
    protected int extractArchive(String archive, String outputDirectory, ExtractCallback callback, String password) {
        return extractArchiveEx(archive, outputDirectory, callback, password, null, 0, false);
    }

    @Implementation
    protected int extractArchiveEx(String archive, String outputDirectory, ExtractCallback callback, String password,
                                   String[] items, int overwriteMode, boolean testOnly) {
        Set<String> wanted = items == null ? null : new HashSet<>(Arrays.asList(items));
        File archiveFile = new File(archive);
        try {
            long[] total = {0};
            read(archiveFile, password, false, (path, folder, size, time, data) -> {
                if (wanted == null || wanted.contains(path)) total[0] += size;
            });
            callback.setTotal(total[0]);
            long[] done = {0};
            byte[] buffer = new byte[65536];
            read(archiveFile, password, true, (path, folder, size, time, data) -> {
                if (callback.open_CheckBreak() != 0) throw new Stopped();
                if (wanted != null && !wanted.contains(path)) return;
                OutputStream out = OutputStream.nullOutputStream();
                File target = null;
                if (!testOnly) {
                    target = new File(outputDirectory, path);
                    if (folder) {
                        target.mkdirs();
                        return;
                    }
                    if (target.exists() && overwriteMode == 1) return;
                    if (target.exists() && overwriteMode == 2) target = freeName(target);
                    target.getParentFile().mkdirs();
                    out = new FileOutputStream(target);
                }
                try (OutputStream o = out) {
                    int n;
                    while (!folder && (n = data.read(buffer)) > 0) {
                        o.write(buffer, 0, n);
                        done[0] += n;
                        callback.setCompleted(done[0]);
                        if (callback.open_CheckBreak() != 0) throw new Stopped();
                    }
                }
                if (target != null && time > 0) target.setLastModified(time);
            });
            return 0;
        } catch (Stopped e) {
            return STOPPED;
        } catch (PasswordNeeded e) {
            callback.messageError(e.getMessage());
            return PASSWORD;
        } catch (IOException | RuntimeException e) {
            callback.messageError(e.getMessage() == null ? e.toString() : e.getMessage());
            return e instanceof Unsupported ? CANNOT_OPEN : FAILED;
        }
    }

    @Implementation
    protected int createArchive(String outFileName, String[] inputPaths, int numFiles, int compressionLevel, int dictionarySize,
                                int fb, boolean solid, boolean multiThreadMF, long volumeSize, String method, String methodOptions,
                                int formatIndex, boolean encryptHeader, boolean compressSymbolicLinks, String password,
                                boolean storeHardLink, UpdateCallback callback) {
        List<File> roots = new ArrayList<>();
        for (String p : inputPaths) if (p != null) roots.add(new File(p));
        // Every file and folder to add, with its name in the archive.
        List<File> files = new ArrayList<>();
        List<String> names = new ArrayList<>();
        long total = 0;
        for (File root : roots) {
            if (callback.openCheckBreak() != 0) return STOPPED;
            total += collect(root, root.getName(), files, names);
        }
        callback.setTotal(total);
        // Only compressionLevel, formatIndex, password and, for zip, methodOptions shape the
        // output. dictionarySize, fb, solid, multiThreadMF, volumeSize, method, encryptHeader,
        // compressSymbolicLinks, storeHardLink and numFiles are ignored, so a nonzero volumeSize
        // still gives one file, unlike 7-Zip, which splits its output into volumes of that size.
        int level = compressionLevel < 0 ? 5 : Math.min(compressionLevel, 9);
        boolean encrypt = password != null && !password.isEmpty();
        File out = new File(outFileName);
        try {
            switch (formatIndex) {
                case 0:
                    try (SevenZOutputFile sevenZ = new SevenZOutputFile(out, encrypt ? password.toCharArray() : null)) {
                        sevenZ.setContentMethods(List.of(new SevenZMethodConfiguration(SevenZMethod.LZMA2, new LZMA2Options(level))));
                        writeEntries(files, names, callback, (file, name) -> {
                            SevenZArchiveEntry entry = sevenZ.createArchiveEntry(file, name);
                            sevenZ.putArchiveEntry(entry);
                            return entryStream(sevenZ::write, sevenZ::closeArchiveEntry);
                        });
                    }
                    break;
                case 52:
                    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(out), encrypt ? password.toCharArray() : null)) {
                        writeEntries(files, names, callback, (file, name) -> {
                            ZipParameters parameters = new ZipParameters();
                            parameters.setFileNameInZip(file.isDirectory() ? name + "/" : name);
                            parameters.setLastModifiedFileTime(file.lastModified());
                            parameters.setCompressionMethod(level == 0 ? CompressionMethod.STORE : CompressionMethod.DEFLATE);
                            for (CompressionLevel l : CompressionLevel.values())
                                if (l.getLevel() == level) parameters.setCompressionLevel(l);
                            if (encrypt && !file.isDirectory()) {
                                parameters.setEncryptFiles(true);
                                boolean aes = "AES256".equals(methodOptions);
                                parameters.setEncryptionMethod(aes ? EncryptionMethod.AES : EncryptionMethod.ZIP_STANDARD);
                                if (aes) parameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
                            }
                            zip.putNextEntry(parameters);
                            return entryStream(zip::write, zip::closeEntry);
                        });
                    }
                    break;
                case 41:
                    try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new FileOutputStream(out))) {
                        tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
                        tar.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX);
                        writeEntries(files, names, callback, (file, name) -> {
                            tar.putArchiveEntry(new TarArchiveEntry(file, name));
                            return entryStream(tar::write, tar::closeArchiveEntry);
                        });
                    }
                    break;
                case 4:
                case 16:
                case 50:
                    if (files.size() != 1 || files.get(0).isDirectory())
                        throw new IOException("This format holds exactly one file");
                    try (OutputStream compressed = compressor(formatIndex, level, new FileOutputStream(out))) {
                        writeEntries(files, names, callback, (file, name) -> OutputStream.nullOutputStream());
                        try (InputStream in = new FileInputStream(files.get(0))) {
                            in.transferTo(compressed);
                        }
                    }
                    break;
                default:
                    throw new IOException("Format " + formatIndex + " can't be written here");
            }
            return 0;
        } catch (Stopped e) {
            return STOPPED;
        } catch (IOException | RuntimeException e) {
            callback.addErrorMessage(e.getMessage() == null ? e.toString() : e.getMessage());
            return FAILED;
        }
    }

    /** Opens one entry for writing. */
    interface EntryWriter {
        OutputStream open(File file, String name) throws IOException;
    }

    /** Writes a chunk of an entry's data. */
    interface Chunk {
        void write(byte[] b, int off, int len) throws IOException;
    }

    /** Ends the entry being written. */
    interface EntryEnd {
        void end() throws IOException;
    }

    /** An entry's data as a stream: writes go to the archive, close ends the entry. */
    private static OutputStream entryStream(Chunk chunk, EntryEnd end) {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                chunk.write(b, off, len);
            }

            @Override
            public void close() throws IOException {
                end.end();
            }
        };
    }

    /** Writes every entry through the writer, reporting progress and polling for a stop. */
    private static void writeEntries(List<File> files, List<String> names, UpdateCallback callback, EntryWriter writer) throws IOException {
        long done = 0;
        byte[] buffer = new byte[65536];
        for (int i = 0; i < files.size(); i++) {
            if (callback.checkBreak() != 0) throw new Stopped();
            File file = files.get(i);
            try (OutputStream out = writer.open(file, names.get(i))) {
                if (file.isDirectory()) continue;
                try (InputStream in = new FileInputStream(file)) {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        done += n;
                        callback.setCompleted(done);
                        if (callback.checkBreak() != 0) throw new Stopped();
                    }
                }
            }
        }
    }

    private static OutputStream compressor(int formatIndex, int level, OutputStream out) throws IOException {
        if (formatIndex == 4) return new BZip2CompressorOutputStream(out, Math.max(1, level));
        if (formatIndex == 50) return new XZCompressorOutputStream(out, level);
        GzipParameters parameters = new GzipParameters();
        parameters.setCompressionLevel(level);
        return new GzipCompressorOutputStream(out, parameters);
    }

    /** Adds a file, or a folder and everything below it; returns the bytes of their files. */
    private static long collect(File file, String name, List<File> files, List<String> names) {
        files.add(file);
        names.add(name);
        if (!file.isDirectory()) return file.length();
        long bytes = 0;
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children) bytes += collect(child, name + "/" + child.getName(), files, names);
        return bytes;
    }

    /** "name.ext" becomes "name (1).ext", "name (2).ext" and so on until the name is free. */
    private static File freeName(File target) {
        String name = target.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name, ext = dot > 0 ? name.substring(dot) : "";
        File free = target;
        for (int i = 1; free.exists(); i++) free = new File(target.getParentFile(), base + " (" + i + ")" + ext);
        return free;
    }

    /**
     * Reads an archive, a numbered first volume ("a.7z.001") joined with its siblings, and tells
     * the visitor of each entry in order.
     */
    static void read(File archive, String password, boolean withData, EntryVisitor visitor) throws IOException {
        List<File> volumes = volumes(archive);
        File joined = archive;
        if (volumes.size() > 1) {
            joined = Files.createTempFile("volumes", ".bin").toFile();
            try (OutputStream out = new FileOutputStream(joined)) {
                for (File volume : volumes) Files.copy(volume.toPath(), out);
            }
        }
        try {
            readJoined(joined, archive.getName(), password == null ? "" : password, withData, visitor);
        } finally {
            if (joined != archive) joined.delete();
        }
    }

    private static List<File> volumes(File first) {
        List<File> volumes = new ArrayList<>();
        String name = first.getName();
        int dot = name.lastIndexOf('.');
        String suffix = dot < 0 ? "" : name.substring(dot + 1);
        // Only a name whose last suffix is all digits counts as a volume. Volumes are then
        // gathered from that number upward at the same width, so "a.7z.001" takes a.7z.002,
        // a.7z.003 and so on until one is missing. Opening "a.7z.002" skips 001, and read joins
        // the volumes into a temp copy, whereas 7-Zip reads split volumes in place.
        if (suffix.isEmpty() || !suffix.chars().allMatch(Character::isDigit)) return List.of(first);
        for (int v = Integer.parseInt(suffix); ; v++) {
            File volume = new File(first.getParentFile(), name.substring(0, dot + 1) + String.format(Locale.US, "%0" + suffix.length() + "d", v));
            if (!volume.exists()) return volumes;
            volumes.add(volume);
        }
    }

    private static void readJoined(File file, String displayName, String password, boolean withData, EntryVisitor visitor) throws IOException {
        if (!file.isFile()) throw new Unsupported("Can't open " + file);
        byte[] signature = new byte[8];
        int read;
        try (InputStream in = new FileInputStream(file)) {
            read = in.readNBytes(signature, 0, signature.length);
        }
        if (SevenZFile.matches(signature, read)) {
            readSevenZip(file, password, withData, visitor);
            return;
        }
        if (read >= 4 && signature[0] == 'R' && signature[1] == 'a' && signature[2] == 'r' && signature[3] == '!') {
            readRar(file, password, withData, visitor);
            return;
        }
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            InputStream data = null;
            try {
                data = new BufferedInputStream(new CompressorStreamFactory().createCompressorInputStream(CompressorStreamFactory.detect(in), in));
            } catch (Exception notCompressed) {
                // not a compressed stream
            }
            if (data != null) {
                String name = compressedName(displayName);
                if (withData) {
                    visitor.visit(name, false, -1, file.lastModified(), data);
                } else {
                    visitor.visit(name, false, data.transferTo(OutputStream.nullOutputStream()), file.lastModified(), null);
                }
                return;
            }
            String archiver;
            try {
                archiver = ArchiveStreamFactory.detect(in);
            } catch (Exception e) {
                throw new Unsupported("Unsupported file type");
            }
            if (ArchiveStreamFactory.ZIP.equals(archiver) || ArchiveStreamFactory.JAR.equals(archiver)) {
                readZip(file, password, withData, visitor);
            } else {
                ArchiveInputStream<?> entries;
                try {
                    entries = new ArchiveStreamFactory().createArchiveInputStream(archiver, in);
                } catch (Exception e) {
                    throw new Unsupported("Unsupported file type: " + archiver);
                }
                for (ArchiveEntry entry; (entry = entries.getNextEntry()) != null; )
                    visitEntry(entry, entry.getLastModifiedDate().getTime(), withData ? entries : null, visitor);
            }
        }
    }

    private static void visitEntry(ArchiveEntry entry, long time, InputStream data, EntryVisitor visitor) throws IOException {
        String name = entry.getName();
        if (name.endsWith("/")) name = name.substring(0, name.length() - 1);
        visitor.visit(name, entry.isDirectory(), entry.getSize(), time, data);
    }

    /** The name inside a compressed file: "a.tgz" holds "a.tar", "a.txt.gz" holds "a.txt". */
    private static String compressedName(String name) {
        String lower = name.toLowerCase(Locale.US);
        if (lower.endsWith(".tgz") || lower.endsWith(".tbz2") || lower.endsWith(".txz"))
            return name.substring(0, name.lastIndexOf('.')) + ".tar";
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static void readSevenZip(File file, String password, boolean withData, EntryVisitor visitor) throws IOException {
        SevenZFile.Builder builder = SevenZFile.builder().setFile(file);
        if (!password.isEmpty()) builder.setPassword(password.toCharArray());
        SevenZFile sevenZ;
        try {
            sevenZ = builder.get();
        } catch (PasswordRequiredException e) {
            throw new PasswordNeeded();
        } catch (IOException e) {
            // headers that don't decrypt with the given password
            if (!password.isEmpty()) throw new PasswordNeeded();
            throw e;
        }
        try (SevenZFile archive = sevenZ) {
            for (SevenZArchiveEntry entry; (entry = archive.getNextEntry()) != null; ) {
                boolean encrypted = false;
                if (entry.hasStream())
                    for (SevenZMethodConfiguration m : entry.getContentMethods())
                        encrypted |= m.getMethod() == SevenZMethod.AES256SHA256;
                long time = entry.getHasLastModifiedDate() ? entry.getLastModifiedDate().getTime() : 0;
                InputStream data = null;
                if (withData && !entry.isDirectory()) {
                    if (encrypted && password.isEmpty()) throw new PasswordNeeded();
                    data = sevenZ.getInputStream(entry);
                }
                try {
                    visitEntry(entry, time, data, visitor);
                } catch (PasswordRequiredException e) {
                    throw new PasswordNeeded();
                } catch (IOException e) {
                    if (encrypted && !(e instanceof Stopped)) throw new PasswordNeeded();
                    throw e;
                }
            }
        }
    }

    private static void readZip(File file, String password, boolean withData, EntryVisitor visitor) throws IOException {
        try (ZipFile zip = new ZipFile(file, password.isEmpty() ? null : password.toCharArray())) {
            if (!zip.isValidZipFile()) throw new IOException("The zip archive is damaged");
            for (FileHeader header : zip.getFileHeaders()) {
                String name = header.getFileName();
                if (name.endsWith("/")) name = name.substring(0, name.length() - 1);
                if (!withData || header.isDirectory()) {
                    visitor.visit(name, header.isDirectory(), header.getUncompressedSize(), header.getLastModifiedTimeEpoch(), null);
                    continue;
                }
                if (header.isEncrypted() && password.isEmpty()) throw new PasswordNeeded();
                try (InputStream data = zip.getInputStream(header)) {
                    visitor.visit(name, false, header.getUncompressedSize(), header.getLastModifiedTimeEpoch(), data);
                } catch (ZipException e) {
                    if (e.getType() == ZipException.Type.WRONG_PASSWORD || header.isEncrypted()) throw new PasswordNeeded();
                    throw e;
                }
            }
        }
    }

    private static void readRar(File file, String password, boolean withData, EntryVisitor visitor) throws IOException {
        File entryData = withData ? Files.createTempFile("rar", ".bin").toFile() : null;
        try (Archive rar = new Archive(file, password.isEmpty() ? null : password)) {
            for (com.github.junrar.rarfile.FileHeader header : rar.getFileHeaders()) {
                String name = header.getFileName().replace('\\', '/');
                long time = header.getMTime() == null ? 0 : header.getMTime().getTime();
                if (!withData || header.isDirectory()) {
                    visitor.visit(name, header.isDirectory(), header.getFullUnpackSize(), time, null);
                    continue;
                }
                if (header.isEncrypted() && password.isEmpty()) throw new PasswordNeeded();
                try (OutputStream out = new FileOutputStream(entryData)) {
                    rar.extractFile(header, out);
                } catch (RarException e) {
                    if (header.isEncrypted()) throw new PasswordNeeded();
                    throw new IOException(e.toString());
                }
                try (InputStream data = new FileInputStream(entryData)) {
                    visitor.visit(name, false, header.getFullUnpackSize(), time, data);
                }
            }
        } catch (RarException e) {
            // headers that need a password, or don't decrypt with the given one
            if (e instanceof InitDeciphererFailedException || !password.isEmpty()) throw new PasswordNeeded();
            throw new IOException(e.toString());
        } finally {
            if (entryData != null) entryData.delete();
        }
    }
}
