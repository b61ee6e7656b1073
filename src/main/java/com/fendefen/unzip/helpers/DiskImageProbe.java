package com.fendefen.unzip.helpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Identifies a disk image or filesystem type from signatures in the first 40960 bytes. Returns
 * null if the file cannot be read or nothing matches.
 */
public class DiskImageProbe {

    // CramFS header "E=\xcd(" at 0
    public static final String CRAMFS = "CramFS";
    // Ext superblock magic 0xEF53 at 1080
    public static final String EXT = "Ext";
    // FAT12 or FAT16 or FAT32 headers.
    public static final String FAT = "FAT";
    // GUID Partition Table header "EFI PART" at 0x200 (512)
    public static final String GPT = "GPT";
    // Enough to cover all the signatures below.
    private static final int HEADER_BYTES = 40960;
    // HFS+ header H+ or HX at 1024
    public static final String HFS = "HFS";
    // ISO9660 header "CD001" at 0x8001
    public static final String ISO = "ISO";
    // MBR signature 0xAA55 at 0x01FE (510)
    public static final String MBR = "MBR";
    // NTFS header at 3
    public static final String NTFS = "NTFS";
    // QCOW header "QFI\xfb"
    public static final String QCOW = "QCOW";
    // SquashFS header "hsqs" or "sqsh" at 0
    public static final String SQUASHFS = "SquashFS";
    // UDF  "NSR02" or "NSR03"
    public static final String UDF = "Udf";
    // VirtualBox disk signature 0x7f10dabe at 0x40 (64)
    public static final String VDI = "VDI";
    // VMware disk header "KDMV" at 0
    public static final String VMDK = "VMDK";
    // VirtualPC disk header "conectix" at 0
    public static final String VHD = "VHD";

    // Try to match any of the known signatures at any of the allowed offsets.
    public static String Probe(String filePath) {
        byte[] header = ReadHeader(filePath);
        if (header == null) {
            return null;
        }
        // The first match wins. The MBR test runs last because boot sectors of the other formats
        // can also carry 0xAA55 at 510.
        if (Match(header, 0, "hsqs") || Match(header, 0, "sqsh")) return SQUASHFS;
        if (Match(header, 0, new int[] {0x45, 0x3d, 0xcd, 0x28})) return CRAMFS;
        if (Match(header, 0, new int[] {0x51, 0x46, 0x49, 0xfb})) return QCOW;
        if (Match(header, 0, "KDMV")) return VMDK;
        if (Match(header, 0, "conectix")) return VHD;
        if (Match(header, 64, new int[] {0x7f, 0x10, 0xda, 0xbe})) return VDI;

        // Test at 3.
        String NTFS_ID = "NTFS    ";
        if (Match(header, 3, NTFS_ID)) return NTFS;

        // Test at 54.
        final String[] FAT_IDS = { "FAT12   ", "FAT16   ", "FAT     " };
        // The IDs are space-padded to eight characters, so "FAT     " does not match "FAT12   ".
        for (String id : FAT_IDS) {
            if (Match(header, 54, id)) return FAT;
        }

        // Test at 82.
        final String FAT32_ID = "FAT32   ";
        if (Match(header, 82, FAT32_ID)) return FAT;

        // Test at 1080.
        if (Match(header, 1080, new int[] {0x53, 0xef})) return EXT;

        // Test at 1024.
        final String HFS_MAGIC1 = "H+";
        final String HFS_MAGIC2 = "HX";
        if (Match(header, 1024, HFS_MAGIC1) || Match(header, 1024, HFS_MAGIC2)) return HFS;

        final String UDF_AVDP = "NSR0";
        // The offsets are one byte past the sectors at 34816 (17 × 2048) and 36864 (18 × 2048).
        // Likewise, 32769 is 16 × 2048 + 1.
        if (Match(header, 34817, UDF_AVDP + "2") ||
                Match(header, 34817, UDF_AVDP + "3") ||
                Match(header, 36865, UDF_AVDP + "2") ||
                Match(header, 36865, UDF_AVDP + "3")) {
            return UDF;
        }

        // Test at 32769
        if (Match(header, 32769, "CD001")) return ISO;

        // Test at 512
        if (Match(header, 512, "EFI PART")) return GPT;

        // Test at 510
        if (Match(header, 510, new int[] {0x55, 0xAA})) return MBR;

        return null;
    }

    private static boolean Match(byte[] header, int offset, String string) {
        int[] aBytes = new int[string.length()];
        for (int i = 0; i < string.length(); i++) {
            // Each char is taken as its code unit, so only characters up to 0xFF can match a byte.
            aBytes[i] = string.charAt(i);
        }
        return Match(header, offset, aBytes);
    }

    private static boolean Match(byte[] header, int offset, int[] aBytes) {
        // Require enough bytes to satisfy the match.
        if (offset + aBytes.length > header.length) return false;

        for (int i = 0; i < aBytes.length; i++) {
            // The mask turns the signed byte into 0–255, so it can compare with values like 0xcd.
            if ((header[offset+i] & 0xFF) != aBytes[i]) return false;
        }

        return true;
    }

    private static byte[] ReadHeader(String source) {
        File f = new File(source);
        if (f.isFile() && f.canRead()) {

            FileInputStream fs = null;
            try {
                fs = new FileInputStream(f);
                byte[] header = new byte[HEADER_BYTES];
                int bytesRead = 0;
                // read may return fewer bytes than asked, so the loop continues until the buffer
                // is full or read returns -1.
                while (bytesRead < HEADER_BYTES) {
                    int n = fs.read(header, bytesRead, HEADER_BYTES - bytesRead);
                    if (n < 0) break;
                    bytesRead += n;
                }
                // Trimming keeps header.length equal to the bytes actually read, so unread zeros
                // cannot satisfy a match.
                if (bytesRead < HEADER_BYTES) {
                    // Shrink to actual size.
                    byte[] smallHeader = new byte[bytesRead];
                    System.arraycopy(header, 0, smallHeader, 0, bytesRead);
                    header = smallHeader;
                }
                return header;

            } catch (IOException e) { /* Ignored */ }

            finally { if (fs != null) try { fs.close(); } catch (IOException e) { /* Ignored */ } }
        }
        // I/O errors also end here and give null, just like a missing or unreadable file.
        return null;
    }
}
