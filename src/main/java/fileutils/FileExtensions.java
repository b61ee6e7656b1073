package fileutils;

/**
 * File name parts: the name of a path's last segment, its extension and its base name.
 */
public final class FileExtensions {

    private FileExtensions() {
    }

    /** The last segment of a path. */
    public static String getFileName(String path) {
        if (path == null) return "";
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** Text after the last dot of the last segment; "" when there is none. */
    public static String getExtension(String path) {
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /** The last segment without its extension. */
    public static String getFileNameWithoutExtension(String path) {
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }
}
