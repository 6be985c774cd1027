package util.images;

import io.files.ExtensionFileFilter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Objects;

import javafx.stage.FileChooser;

import org.apache.commons.io.FilenameUtils;

import rv3D.NoDiscard;
import rv3D.NotNull;
import rv3D.Nullable;

import util.RvTranslation;
import util.gen.RvUtil;
import util.logging.Rvlog;

/**
 * An IRvFileExt is the extension of a file or an image.
 *
 * <p>An Ext object provides the extension only (for instance, "png" or "txt" ...) without the dot.
 */

public interface IRvFileExt {

    /**
     * Default implementation of an RvFileExt.
     */
    class RvFileExt implements IRvFileExt {


        /**
         * Shared instance for names without an extension. getDotExt is overridden so that it
         * yields "" rather than a lone ".".
         */
        @SuppressWarnings("unused")
        public static final RvFileExt EMPTY = new RvFileExt("") {
            @Override
            public String getDotExt() {
                return "";
            }
        };



        @NotNull
        private String m_extension;

        /**
         * The whole name goes through the string constructor. "photo.JPG" gives "jpg", and a name
         * without a dot, such as "README", becomes the extension "readme".
         */
        public RvFileExt(@NotNull File file) {
            this(file.getName());
        }

        /**
         * Keeps only the text after the last dot and lowercases it: "archive.TAR.GZ" gives "gz"
         * and ".png" gives "png". A null argument yields the wildcard "*", which ensureAppend
         * treats as leaving names unchanged.
         */
        public RvFileExt(@Nullable String sExt) {
            if (sExt == null) {
                m_extension = "*";
                return;
            }

            final int dot = sExt.lastIndexOf('.');
            if (dot >= 0) {
                sExt = sExt.substring(dot + 1);
            }

            m_extension = sExt.toLowerCase();
        }

        @Override
        @NotNull
        public String getExt() {
            return m_extension;
        }

        @Override
        @NotNull
        public String getDotExt() {
            return "." + m_extension;
        }

        @NotNull
        @SuppressWarnings("unused")
        public String getFileName(String sFileBaseName) {
            return ensureAppend(sFileBaseName, true);
        }

        @Override
        @NotNull
        public String toString() {
            return getDotExt();
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            // Equality relies only on getExt, so an RvFileExt equals any IRvFileExt with the same
            // extension text. hashCode uses the same value to stay consistent with it.
            if (obj instanceof IRvFileExt) {
                return getExt().equals(((IRvFileExt) obj).getExt());
            }

            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hash(getExt());
        }

        @NotNull
        @SuppressWarnings("unused")
        public Path appendToPath(@NotNull Path path) {
            // Appends without removing an existing extension: with "png", "dir/b.txt" gives
            // "dir/b.txt.png".
            return path.resolveSibling(path.getFileName() + getDotExt());
        }

        @NotNull
        static public RvFileExt getExtension(@NotNull String sFileName) {
            // FilenameUtils returns "" when there is no extension. In that case the shared EMPTY
            // is returned instead of a new instance.
            String sExt = FilenameUtils.getExtension(sFileName);
            if (RvUtil.isNullOrEmpty(sExt)) {
                return RvFileExt.EMPTY;
            }

            return new RvFileExt(sExt);
        }

        @NotNull
        static public RvFileExt getExtension(Path path) {
            return getExtension(path.getFileName().toString());
        }

        @NotNull
        static public RvFileExt getExtension(File file) {
            return getExtension(file.getName());
        }

        @NotNull
        static public String[] getExts(Collection<RvFileExt> fileExts) {
            // Null or empty input gives an empty array, never null.
            if (RvUtil.isNullOrEmpty(fileExts)) {
                return new String[0];
            }

            return fileExts.stream().map(RvFileExt::getExt).toArray(String[]::new);
        }
    }

    @NotNull
    IRvFileExt UNKNOWN = new RvFileExt("nil");

    @NotNull
    IRvFileExt NONE = new IRvFileExt() {
        @Override
        public String getExt() {
            return "";
        }

        @Override
        public String getDotExt() {
            return "";
        }

        @Override
        public ExtensionFileFilter getFileNameExtFilter() {
            return null;
        }

        @Override
        public String toString() {
            return "IRvFileExt.NONE";
        }
    };


    @NotNull
    String getExt();

    @NotNull
    String getDotExt();

    @Deprecated
    @NotNull
    static IRvFileExt find(String fileName) {
        var imageExt = ImageFileExt.find(fileName);
        if (imageExt != ImageFileExt.UNKNOWN) return imageExt;

        String extension = FilenameUtils.getExtension(fileName);
        if (RvUtil.isNullOrEmpty(extension)) return NONE;

        return new RvFileExt(extension);
    }

    /**
     * Return true if the file extension matches.
     *
     * @param f File
     * @return true if it matches.
     */
    default boolean isFileExtension(@Nullable File f) {
        return f == null ? false : isFileExtension(f.getName());
    }

    /**
     * Return true if the file extension matches.
     *
     * @param f File
     * @return true if it matches.
     */
    default boolean isFileExtension(@Nullable Path f) {
        return f == null ? false : isFileExtension(f.getFileName().toString());
    }

    /**
     * Return true if the file extension matches.
     *
     * @param file File name
     * @return true if it matches. The matching is case-insensitive.
     */
    default boolean isFileExtension(@Nullable String file) {
        if (file == null)
            return false;

        // The match is case-insensitive. For NONE, whose getExt is "", this matches names that
        // have no extension at all.
        return FilenameUtils.getExtension(file).equalsIgnoreCase(getExt());
    }

    /**
     * True if the extensions of the two files considered are equal.
     *
     * @param other File under test
     * @return True if both extensions are equals.
     */
    default boolean equalsExt(@Nullable IRvFileExt other) {
        if (other == null)
            return false;

        // Unlike isFileExtension, this comparison is case-sensitive.
        return getExt().equals(other.getExt());
    }

    @NotNull
    default Path[] filesIn(Path folder) {
        Path[] paths = new Path[0];
        // Files.walk recurses and includes the folder itself. Any entry whose name ends with the
        // extension passes, directories included. Try-with-resources closes the stream to release
        // directory handles. An IOException is logged and yields an empty array.
        try (var stream = Files.walk(folder)
                .filter(this::isFileExtension)) {
            paths = stream.toArray(Path[]::new);
        } catch (IOException e) {
            Rvlog.logger.error(Rvlog.toString(e));
        }

        return paths;
    }

    @NotNull
    static IRvFileExt find(File file) {
        return find(file.getName());
    }

    @NotNull
    static IRvFileExt find(Path file) {
        return find(file.toString());
    }

    @NotNull
    default InputStream wrap(@NotNull InputStream in) {
        // Returns the stream unchanged by default; an extension whose content needs decoding can
        // override this.
        return in;
    }

    /**
     * Return a file name filter for this extension.
     *
     * @return File name filter matching the string representation of file extension.
     */
    @Deprecated
    @NotNull
    default ExtensionFileFilter getFileNameExtFilter() {
        // For "png" the description reads "PNG files (*.png)".
        return new ExtensionFileFilter(getExt().toUpperCase() + " files (*" + getDotExt() + ")", this);
    }

    /**
     * Return a file filter for this extension.
     *
     * @return File filter. Will be used as an array passed to FileChooser.
     */
    default FileChooser.ExtensionFilter getFileExtFilter() {
        return getFileExtFilter(null);
    }

    /**
     * Return a file filter for this extension.
     *
     * @param tr Description of the filter; a default one is built when empty.
     * @return File filter. Will be used as an array passed to FileChooser.
     */
    @NotNull
    default FileChooser.ExtensionFilter getFileExtFilter(@Nullable RvTranslation tr) {
        String sDesc;
        // Without a translation, "png" gives the description "PNG files (*.png)" and the pattern
        // "*.png". A translation replaces only the "PNG files" part.
        if (RvUtil.isNullOrEmpty(tr)) {
            sDesc = getExt().toUpperCase() + " files";
        } else {
            sDesc = tr.toString();
        }

        sDesc = String.format("%s (*.%s)", sDesc, getExt());
        String sExt = String.format("*.%s", getExt());
        return new FileChooser.ExtensionFilter(sDesc, sExt);
    }

    /**
     * Return a RvFileExt array from a string like "ext1;ext2;ext3..."
     *
     * @param sExts String such as "ext1;ext2;ext3..."
     * @return The RvFileExt array
     */
    @NotNull
    static RvFileExt[] getArray(@NotNull String sExts) {
        // split drops trailing empty strings, so "png;jpg;" yields two entries, while "png;;jpg"
        // yields an empty middle one. Each entry goes through the constructor, so ".PNG" becomes
        // "png". An empty input yields one empty extension.
        String[] vExtS = sExts.split(";");

        final RvFileExt[] vExt = new RvFileExt[vExtS.length];
        for (int i = 0; i < vExt.length; i++) {
            vExt[i] = new RvFileExt(vExtS[i]);
        }

        return vExt;
    }

    /**
     * This method appends the extension of this FileExt if necessary
     *
     * @param file File path
     * @param bClean If true, the base name is cleaned (i.e. the found extension is removed before applying
     *               the current FileExt)
     */
    @NotNull
    default File ensureAppend(@NotNull File file, boolean bClean) {
        // ensureAppend(String) returns null only for a null name, which getName never gives. A
        // bare name has no parent, and File(null, name) then acts as File(name).
        String sFileName = ensureAppend(file.getName(), bClean);

        if (sFileName == null) {
            return file;
        }

        return new File(file.getParentFile(), sFileName);
    }

    /**
     * This method appends the extension of this FileExt if necessary
     *
     * @param path File path
     * @param bClean If true, the base name is cleaned (i.e. the found extension is removed before applying
     *               the current FileExt)
     */
    default Path ensureAppend(@NotNull Path path, boolean bClean) {
        if (path == null) {
            return null;
        }

        String sFileName = ensureAppend(path.getFileName().toString(), bClean);
        Path parent = path.getParent();

        // A bare relative name has no parent, and Paths.get keeps the result relative.
        return (parent == null) ? Paths.get(sFileName) : parent.resolve(sFileName);
    }

    /**
     * This method appends the extension of this FileExt if necessary
     *
     * @param fileName File path
     * @param bClean If true, the base name is cleaned (i.e. the found extension is removed before applying
     *               the current FileExt)
     */
    @NoDiscard
    default String ensureAppend(@Nullable String fileName, boolean bClean) {
        // The wildcard "*" leaves the name unchanged.
        if (getExt() == null || "*".equals(getExt()) || fileName == null) {
            return fileName;
        }

        // With "png", "photo.jpg" gives "photo.png" when cleaning and "photo.jpg.png" otherwise;
        // "a.png" uncleaned gives "a.png.png". getBaseName also drops any directory part, so a
        // path string comes back as a bare name.
        String sBaseName = (bClean) ? FilenameUtils.getBaseName(fileName) : fileName;
        return sBaseName + getDotExt();
    }

    /**
     * This method appends the extension (default) of this FileExt if no extension found yet
     *
     * @param file File path
     * @return a new file. If this file has no dot, then the extension is appended
     * to the current FileExt.
     */
    @NoDiscard
    @Nullable
    default File appendDefaultIfNone(@Nullable File file) {
        if (file == null) {
            return null;
        }

        // Any dot counts, so names like ".profile" or "v1.2" are returned unchanged.
        if (file.getName().contains(".")) {
            return file;
        }

        return ensureAppend(file, false);
    }

    /**
     * This method appends the extension (default) of this FileExt if no extension found yet
     *
     * @param sFileName The file name
     * @return a new file. If this file has no dot, then the extension is appended
     * to the current FileExt.
     */
    @NoDiscard
    @Nullable
    default String appendDefaultIfNone(@Nullable String sFileName) {
        // An empty name comes back as null, not as the extension alone.
        if (RvUtil.isNullOrEmpty(sFileName)) {
            return null;
        }

        if (sFileName.contains(".")) {
            return sFileName;
        }

        return ensureAppend(sFileName, false);
    }

    /**
     * Removes the last extension of a fileName, if any.
     *
     * @param s The file name or file path
     * @return sFileName with the extension removed. The extension is the suffix after the last dot
     * (either in string form, or as a file path).
     * <p>
     * Returns null if sFileName is null
     */
    @NoDiscard
    static String removeExt(@Nullable String s) {
        // Strips only the last extension and keeps any directory part: "a.tar.gz" gives "a.tar".
        return FilenameUtils.removeExtension(s);
    }

    /**
     * Removes the last extension of a fileName, if any.
     *
     * @param f The file name or file path
     * @return f with the extension removed. The extension is the suffix after the last dot
     * (either in string form, or as a file path).
     */
    @NoDiscard
    static File removeExt(@NotNull File f) {
        // The parent directory is kept; only the name is stripped.
        return NONE.ensureAppend(f, true);
    }

    /**
     * Removes the last extension of a fileName, if any.
     *
     * @param p The file name or file path
     * @return f with the extension removed. The extension is the suffix after the last dot
     * (either in string form, or as a file path).  Returns null if f is null
     */
    @NoDiscard
    static Path removeExt(@NotNull Path p) {
        return NONE.ensureAppend(p, true);
    }

    /**
     *
     * @return True if the extension is empty
     */
    default boolean isEmpty() {
        // True for both NONE and EMPTY.
        return getExt().isEmpty();
    }
}
