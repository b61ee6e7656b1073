/*
 * Describes each supported archive, compressor and disk-image format as a shared constant holding
 * a display name, a MIME type and a set of extensions, and works out which format a file path
 * refers to. init() must run first. It fills the three static lists from the constants, and every
 * lookup walks those lists, so before init they are null and lookups throw.
 * GetArchiveFormatFromPath tries the extension, then split-volume naming, then the MIME type, and
 * finally returns a fresh non-archive "Other" format. An "img" match is refined by probing the
 * file through DiskImageProbe, and FormatListToJSON turns a list of formats into a JSON string.
 */
package com.fendefen.unzip.models;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.fendefen.unzip.helpers.DiskImageProbe;
import com.fendefen.unzip.helpers.DocumentTreeHelper;

import java.util.ArrayList;
import java.util.regex.Pattern;

import fileutils.FileExtensions;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArchiveFormat
{
    /**
     * Holds every format constant in a fixed order; MIME lookups stop at the first match, so this
     * order decides ties such as the MIME type shared by Ar and Arj.
     */
    public static ArrayList<ArchiveFormat> allFormats;
    /**
     * Checked by reference in IsArchiver; filled with six formats by init.
     */
    public static ArrayList<ArchiveFormat> archiveFormats;
    /**
     * Checked by reference in IsCompressor and holds only Gzip, Bzip2 and Xz, so Lzma and Z count
     * as single-file formats in ExtractsToSingleFile but not as compressors here.
     */
    public static ArrayList<ArchiveFormat> compressorFormats;

    /**
     * Extensions are stored without the leading dot, and all lookups compare them ignoring case.
     */
    public String[] Ext;
    public String Mime;
    /**
     * Only the "Other" fallback built by the two lookups sets this to false.
     */
    public boolean IsArchive = true;
    public String Name;
    public boolean IsSplitArchive = false;

    /**
     * Compares by reference against the five single-stream formats, so only the shared constants
     * match; a separate instance with an equal name would not.
     */
    public static boolean ExtractsToSingleFile(ArchiveFormat fileformat)
    {
        return fileformat == format_Gzip
                || fileformat == format_Bzip2
                || fileformat == format_Xz
                || fileformat == format_Lzma
                || fileformat == format_Z;
    }

    /**
     * Builds one object per format with name, mime, comma-joined extensions and isArchive. Any
     * exception, such as one from a null list, yields an empty string instead of JSON.
     */
    public static String FormatListToJSON(ArrayList<ArchiveFormat> formats)
    {
        try
        {
            JSONArray jsonArr = new JSONArray();
            for (int z = 0; z < formats.size(); z++)
            {
                JSONObject jsonObj2 = new JSONObject();
                jsonObj2.put("name", formats.get(z).Name);
                jsonObj2.put("mime", formats.get(z).Mime);
                // Joins the extensions without a trailing comma, so {"gz","gzip","tgz"} becomes
                // "gz,gzip,tgz".
                String exts = "";
                for (int i = 0; i < formats.get(z).Ext.length; i++)
                {
                    exts += formats.get(z).Ext[i];
                    if (i != formats.get(z).Ext.length - 1) { exts += ","; }
                }
                jsonObj2.put("extension", exts);
                jsonObj2.put("isArchive", formats.get(z).IsArchive);
                jsonArr.put(jsonObj2);
            }
            return jsonArr.toString();
        }
        catch (Exception ex)
        {
            return "";
        }
    }

    /**
     * For each extension of each format, appends 20 pathPattern lines to a local string.
     */
    public static void GenerateAndroidManifestXMLPaths()
    {
        ArrayList<ArchiveFormat> formats = getAllFormats();
        String xml = "";
        for (ArchiveFormat format : formats)
        {
            for (String e : format.Ext)
            {
                // Each pass prepends another ".*\." to e, so for zip the patterns grow as
                // ".*\.zip", then ".*\..*\.zip", one more dot-separated segment per line.
                for (int i = 0; i < 20; i++)
                {
                    e = ".*\\." + e;
                    xml += "\n" + "<data android:pathPattern=\"$path$\" />".replace("$path$", e);
                }
            }
        }
    }

    /**
     * Resolves in order: extension, split-volume naming, MIME type, then a non-archive fallback;
     * the first step that yields a format wins.
     */
    public static ArchiveFormat GetArchiveFormatFromPath(Context context, String path)
    {
        String ext = FileExtensions.getExtension(path);
        String mime = "";
        ArchiveFormat format = null;
        if (ext != null && ext.length() > 0)
        {
            // The break exits only the inner loop, so the scan continues and a later match would
            // replace an earlier one; no extension is listed twice across the constants, so at
            // most one format matches.
            for (int i = 0; i < allFormats.size(); i++)
            {
                ArchiveFormat f = allFormats.get(i);
                for (String e : f.Ext)
                {
                    if (e != null && e.length() > 0)
                    {
                        if(e.equalsIgnoreCase(ext))
                        {
                            format = f;
                            break;
                        }
                    }
                }
            }
            // An "img" file is probed for its content; ResolveDiskImage never returns null, so
            // format stays set.
            if (format == format_DiskImage)
            {
                format = ResolveDiskImage(path);
            }
            if (format != null)
            {
                // This runs even after an extension match. "foo.part01.rar" matches Rar by
                // extension and is returned as the split format.
                ArchiveFormat splitFormat = GetSplitArchiveFormat(path);
                if (splitFormat != null)
                {
                    return splitFormat;
                }
                else { return format; }
            }
        }
        // Reached when the extension is missing or unknown. For "backup.7z.001" the extension
        // "001" matches nothing, and the split check returns 7-Zip.
        if (format == null)
        {
            ArchiveFormat splitFormat = GetSplitArchiveFormat(path);
            if (splitFormat != null)
            {
                return splitFormat;
            }
        }
        if (format == null)
        {
            String mimeStr = mime;
            // Content paths get their type from the content resolver; other paths map the
            // lowercased extension through MimeTypeMap.
            if (DocumentTreeHelper.IsContentPath(path))
            {
                mimeStr = context.getContentResolver().getType(Uri.parse(path));
            } else
            {
                final String extension = ext.toLowerCase();
                mimeStr = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }
            // A null type becomes "", which matches no format because every constant has a
            // non-empty MIME type.
            mimeStr = mimeStr != null ? mimeStr : "";
            mimeStr = mimeStr.toLowerCase();
            mime = mimeStr;
            // Stops at the first match, so "application/ar" resolves to Ar, which precedes Arj in
            // allFormats.
            for (ArchiveFormat f : allFormats)
            {
                if (f.Mime.toLowerCase().equals(mimeStr))
                {
                    format = f;
                    break;
                }
            }
        }
        // Creates a new instance on each call, carrying the looked-up MIME type and a single empty
        // extension. It equals any other "Other" by name but fails every reference check, such as
        // IsArchiver.
        if (format == null)
        {
            ArchiveFormat f = new ArchiveFormat("Other", mime, new String[]{""});
            f.IsArchive = false;
            return f;
        }
        return format;
    }

    /**
     * Tries the given MIME type first and falls back to the extension only when no MIME type
     * matches.
     */
    public static ArchiveFormat GetArchiveFormatFromPath(String path, String mime)
    {
        ArchiveFormat format = null;
        for (ArchiveFormat f : allFormats)
        {
            // Only the stored type is lowercased, so the caller must pass a lowercase mime to get
            // a match; a null mime simply matches nothing.
            if (f.Mime.toLowerCase().equals(mime))
            {
                format = f;
                break;
            }
        }
        String ext = FileExtensions.getExtension(path);
        // A missing extension becomes "", which no format lists, so the loop below finds nothing.
        ext = ext != null ? ext : "";
        ext = ext.toLowerCase();
        //Fall back to extensions
        for (int i = 0; format == null && i < allFormats.size(); i++)
        {
            ArchiveFormat f = allFormats.get(i);
            for (String e : f.Ext)
            {
                // Compared ignoring case, as in the other overload. This overload does no
                // split-archive detection.
                if (e != null && e.equalsIgnoreCase(ext))
                {
                    format = f;
                    break;
                }
            }
        }
        if (format == format_DiskImage)
        {
            format = ResolveDiskImage(path);
        }
        //Unknown formats are treated as plain files
        if (format == null)
        {
            // Same "Other" fallback as the other overload, but it keeps the caller's mime, which
            // may be null.
            ArchiveFormat f = new ArchiveFormat("Other", mime, new String[]{""});
            f.IsArchive = false;
            return f;
        }
        return format;
    }

    /**
     * Recognises multi-volume names by splitting the whole path on literal dots, which requires at
     * least two dots. Returns the shared constant for the inner format, or null.
     */
    public static ArchiveFormat GetSplitArchiveFormat(String path)
    {
        ArchiveFormat format = null;
        if (path.contains("."))
        {
            String[] parts = path.split(Pattern.quote("."));
            // Splitting the whole path means dots in folder names count too: "/a.b/x.rar" gives
            // the parts "/a", "b/x" and "rar", which fail both checks below.
            if (parts.length > 2)
            {
                String last = parts[parts.length-1];
                String previous = parts[parts.length-2];
                // Handles numbered volumes, where the last part is all digits and the part before
                // it is a format's extension.
                if (TextUtils.isDigitsOnly(last))
                {
                    //foo.7z.001
                    for (ArchiveFormat f : allFormats)
                    {
                        for (String e : f.Ext)
                        {
                            if (e.equalsIgnoreCase(previous))
                            {
                                format = f;
                                break;
                            }
                        }
                    }
                }
                // Both checks run, but a digits-only last part matches no extension, so at most
                // one of them can set format.
                if (previous.toLowerCase().matches("part\\d+"))
                {
                    //foo.part01.rar
                    for (ArchiveFormat f : allFormats)
                    {
                        for (String e : f.Ext)
                        {
                            if (e.equalsIgnoreCase(last))
                            {
                                format = f;
                                break;
                            }
                        }
                    }
                }
            }

        }
        return format;
    }

    /**
     * Tests reference membership in archiveFormats, so init must have run.
     */
    public static boolean IsArchiver(ArchiveFormat format)
    {
        for (ArchiveFormat f : archiveFormats)
        {
            if (f == format) return true;
        }
        return false;
    }

    /**
     * Tests reference membership in compressorFormats; Lzma and Z return false here.
     */
    public static boolean IsCompressor(ArchiveFormat format)
    {
        for (ArchiveFormat f : compressorFormats)
        {
            if (f == format) return true;
        }
        return false;
    }

    /**
     * Maps the probe's result string to a constant by exact, case-sensitive comparison; null or
     * any unlisted string falls back to the generic disk-image format. No branch returns Apm or
     * Dmg.
     */
    private static ArchiveFormat ResolveDiskImage(String path)
    {
        String res = DiskImageProbe.Probe(path);
        if (res == null)
        {
            return format_DiskImage;
        }
        else if (res.equals("ISO"))
        {
            return format_Iso;
        }
        else if (res.equals("Udf"))
        {
            return format_Udf;
        }
        else if (res.equals("Ext"))
        {
            return format_Ext;
        }
        else if (res.equals("FAT"))
        {
            return format_Fat;
        }
        else if (res.equals("NTFS"))
        {
            return format_Ntfs;
        }
        else if (res.equals("HFS"))
        {
            return format_Hfs;
        }
        else if (res.equals("SquashFS"))
        {
            return format_SquashFs;
        }
        else if (res.equals("CramFS"))
        {
            return format_CramFs;
        }
        else if (res.equals("QCOW"))
        {
            return format_Qcow;
        }
        else if (res.equals("VDI"))
        {
            return format_Vdi;
        }
        else if (res.equals("VHD"))
        {
            return format_Vhd;
        }
        else if (res.equals("VMDK"))
        {
            return format_Vmdk;
        }
        else if (res.equals("GPT"))
        {
            return format_Gpt;
        }
        else if (res.equals("MBR"))
        {
            return format_Mbr;
        }
        else
        {
            return format_DiskImage;
        }
    }

    /**
     * Builds a new list on each call; the position of each entry sets its priority in the
     * first-match MIME lookups.
     */
    private static ArrayList<ArchiveFormat> getAllFormats()
    {
        ArrayList<ArchiveFormat> all = new ArrayList<ArchiveFormat>();
        all.add(format_Zip);
        all.add(format_Jar);
        all.add(format_SevenZip);
        all.add(format_Wim);
        all.add(format_Tar);
        all.add(format_Apk);
        all.add(format_Gzip);
        all.add(format_Bzip2);
        all.add(format_Lzma);
        all.add(format_Xz);
        all.add(format_Rar);
        all.add(format_Z);
        all.add(format_Ar);
        all.add(format_Arj);
        all.add(format_cpio);
        all.add(format_Iso);
        all.add(format_Cab);
        all.add(format_Msi);
        all.add(format_Rpm);
        all.add(format_Xar);
        all.add(format_Lzh);
        all.add(format_SquashFs);
        all.add(format_Ext);
        all.add(format_Fat);
        all.add(format_Ntfs);
        all.add(format_Hfs);
        all.add(format_CramFs);
        all.add(format_Qcow);
        all.add(format_Vdi);
        all.add(format_Vhd);
        all.add(format_Vmdk);
        all.add(format_Gpt);
        all.add(format_Mbr);
        all.add(format_Apm);
        all.add(format_Udf);
        all.add(format_Dmg);
        all.add(format_DiskImage);
        return all;
    }
    private static ArrayList<ArchiveFormat> getArchiveFormats()
    {
        ArrayList<ArchiveFormat> formats = new ArrayList<ArchiveFormat>();
        formats.add(format_Zip);
        formats.add(format_SevenZip);
        formats.add(format_Wim);
        formats.add(format_Tar);
        formats.add(format_Jar);
        formats.add(format_Apk);
        return formats;
    }

    private static ArrayList<ArchiveFormat> getCompressorFormats()
    {
        ArrayList<ArchiveFormat> formats = new ArrayList<ArchiveFormat>();
        formats.add(format_Gzip);
        formats.add(format_Bzip2);
        formats.add(format_Xz);
        return formats;
    }

    /**
     * Calling this again replaces the lists with new ones holding the same constants.
     */
    public static void init()
    {
        allFormats = getAllFormats();
        archiveFormats = getArchiveFormats();
        compressorFormats = getCompressorFormats();
    }

    /**
     * These constants are shared singletons compared by reference in several methods; another
     * instance with the same values would pass equals but fail those checks.
     */
    public static final ArchiveFormat format_Zip = new ArchiveFormat("Zip", "application/zip", new String[]{"zip", "zipx"});

    public static final ArchiveFormat format_Jar = new ArchiveFormat("JAR", "application/java-archive", new String[]{"jar"});

    public static final ArchiveFormat format_SevenZip = new ArchiveFormat("7-Zip", "application/x-7z-compressed", new String[]{"7z"});

    public static final ArchiveFormat format_Wim = new ArchiveFormat("WIM", "application/x-ms-wim", new String[]{"wim"});

    public static final ArchiveFormat format_Tar = new ArchiveFormat("TAR", "application/x-tar", new String[]{"tar"});

    public static final ArchiveFormat format_Apk = new ArchiveFormat("Apk", "application/apk", new String[]{"apk"});


    /**
     * "tgz" maps to Gzip, so a gzipped tarball is detected as Gzip, not TAR.
     */
    public static final ArchiveFormat format_Gzip = new ArchiveFormat("GZip", "application/x-gzip", new String[]{"gz", "gzip", "tgz"});

    public static final ArchiveFormat format_Bzip2 = new ArchiveFormat("BZip2", "application/x-bzip2", new String[]{"bz2", "bz", "bzip2", "tbz2", "tbz"});

    public static final ArchiveFormat format_Lzma = new ArchiveFormat("LZMA", "application/lzma", new String[]{"lzma"});

    public static final ArchiveFormat format_Xz = new ArchiveFormat("XZ", "application/xz", new String[]{"xz", "txz"});


    public static final ArchiveFormat format_Rar = new ArchiveFormat("Rar", "application/x-rar-compressed", new String[]{"rar"});

    /**
     * The single extension is uppercase, but matching ignores case, so "file.z" also resolves to
     * Z.
     */
    public static final ArchiveFormat format_Z = new ArchiveFormat("Z", "application/x-compress", new String[]{"Z"});

    public static final ArchiveFormat format_Ar = new ArchiveFormat("Ar", "application/ar", new String[]{"ar"});

    /**
     * Shares its MIME type with Ar, so MIME lookups never return Arj.
     */
    public static final ArchiveFormat format_Arj = new ArchiveFormat("Arj", "application/ar", new String[]{"arj"});


    public static final ArchiveFormat format_cpio = new ArchiveFormat("Cpio", "application/cpio", new String[]{"cpio"});

    public static final ArchiveFormat format_Iso = new ArchiveFormat("ISO", "application/x-iso9660-image", new String[]{"iso"});

    public static final ArchiveFormat format_Cab = new ArchiveFormat("Cab", "application/vnd.ms-cab-compressed", new String[]{"cab"});

    public static final ArchiveFormat format_Msi = new ArchiveFormat("MSI", "application/x-msi", new String[]{"msi", "msp"});

    public static final ArchiveFormat format_Rpm = new ArchiveFormat("RPM", "application/x-rpm", new String[]{"rpm"});

    public static final ArchiveFormat format_Xar = new ArchiveFormat("Xar", "application/x-xar", new String[]{"xar", "pkg"});

    public static final ArchiveFormat format_Lzh = new ArchiveFormat("LZH", "application/x-lzh-compressed", new String[]{"lzh", "lha"});


    public static final ArchiveFormat format_SquashFs = new ArchiveFormat("SquashFS", "application/x-squashfs", new String[]{"squashfs"});

    public static final ArchiveFormat format_Ext = new ArchiveFormat("Ext", "application/x-ext-image", new String[]{"ext", "ext2", "ext3", "ext4"});

    public static final ArchiveFormat format_Fat = new ArchiveFormat("FAT", "application/x-fat-image", new String[]{"fat"});

    public static final ArchiveFormat format_Ntfs = new ArchiveFormat("NTFS", "application/x-ntfs-image", new String[]{"ntfs"});

    public static final ArchiveFormat format_Hfs = new ArchiveFormat("HFS", "application/x-hfs-image", new String[]{"hfs", "hfsx"});

    public static final ArchiveFormat format_CramFs = new ArchiveFormat("CramFS", "application/x-cramfs-image", new String[]{"cramfs"});

    public static final ArchiveFormat format_Qcow = new ArchiveFormat("QCOW", "application/x-qemu-disk", new String[]{"qcow", "qcow2", "qcow2c"});

    public static final ArchiveFormat format_Vdi = new ArchiveFormat("VDI", "application/x-virtualbox-vdi", new String[]{"vdi"});

    public static final ArchiveFormat format_Vhd = new ArchiveFormat("VHD", "application/x-vhd", new String[]{"vhd"});

    public static final ArchiveFormat format_Vmdk = new ArchiveFormat("VMDK", "application/x-vmdk", new String[]{"vmdk"});

    public static final ArchiveFormat format_Gpt = new ArchiveFormat("GPT", "application/x-gpt", new String[]{"gpt"});

    public static final ArchiveFormat format_Mbr = new ArchiveFormat("MBR", "application/x-mbr", new String[]{"mbr"});

    public static final ArchiveFormat format_Apm = new ArchiveFormat("APM", "application/x-apm", new String[]{"apm"});

    public static final ArchiveFormat format_Udf = new ArchiveFormat("Udf", "application/x-udf-image", new String[]{"udf"});

    public static final ArchiveFormat format_Dmg = new ArchiveFormat("DMG", "application/x-apple-diskimage", new String[]{"dmg"});


    /**
     * A match on "img" triggers content probing in ResolveDiskImage, which picks a more specific
     * format.
     */
    public static final ArchiveFormat format_DiskImage = new ArchiveFormat("Disk Image", "application/x-raw-disk-image", new String[]{"img"});

    /**
     * Stores the given array itself, so later changes to that array show through Ext.
     */
    public ArchiveFormat(String name, String mime, String[] ext)
    {
        Name = name;
        Mime = mime;
        Ext = ext;
    }

    /**
     * Two formats are equal when their names match, whatever their MIME type or extensions;
     * instances of subclasses also qualify.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj == null) return false;
        if (!ArchiveFormat.class.isAssignableFrom(obj.getClass())) return false;
        ArchiveFormat second = (ArchiveFormat) obj;
        return Name.equals(second.Name);
    }
}
