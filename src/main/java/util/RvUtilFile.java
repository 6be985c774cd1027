package util;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.swing.JOptionPane;

import util.images.IRvFileExt;
import util.logging.Rvlog;

/**
 * File and folder helpers. A backup of a file f is f with ".bak" appended.
 */
public final class RvUtilFile
{
	private RvUtilFile() {}

	/** The empty path (no name): stands for "no path" where null is not wanted. */
	public static final Path PATH_EMPTY = Paths.get("");
	public static final File FILE_EMPTY = new File("");

	public static final String BACKUP_SUFFIX = ".bak";

	// ------------------------------------------------------------------ tests

	public static boolean isExistingDirectory(Path p) { return p != null && !p.toString().isEmpty() && Files.isDirectory(p); }

	public static boolean isExistingFile(Path p) { return p != null && !p.toString().isEmpty() && Files.isRegularFile(p); }

	/** Whether the file can be opened for writing now (absent, or not locked by another program). */
	public static boolean isAvailableForWriting(String path)
	{
		File f = new File(path);
		if (!f.exists())
			return f.getAbsoluteFile().getParentFile() == null || f.getAbsoluteFile().getParentFile().canWrite();
		try (RandomAccessFile raf = new RandomAccessFile(f, "rw"))
		{
			return raf.getChannel().tryLock() != null;
		}
		catch (IOException | RuntimeException e)
		{
			return false;
		}
	}

	// ------------------------------------------------------------------ names

	/** The file name without its extension. */
	public static String baseName(Path p)
	{
		String n = p.getFileName() == null ? "" : p.getFileName().toString();
		int i = n.lastIndexOf('.');
		return i > 0 ? n.substring(0, i) : n;
	}

	/** s without its extension (the part of its last name after the last dot). */
	public static String removeExtension(String s)
	{
		if (s == null) return null;
		int slash = Math.max(s.lastIndexOf('/'), s.lastIndexOf('\\'));
		int dot = s.lastIndexOf('.');
		return dot > slash + 1 ? s.substring(0, dot) : s;
	}

	public static File removeExtension(File f) { return f == null ? null : new File(removeExtension(f.getPath())); }

	public static Path removeExtension(Path p) { return p == null ? null : Paths.get(removeExtension(p.toString())); }

	/** p ending with the extension ext; with bReplace, another extension p has is replaced. */
	public static Path ensureExtension(Path p, IRvFileExt ext, boolean bReplace)
	{
		if (ext.isFileExtension(p)) return p;
		return Paths.get((bReplace ? removeExtension(p.toString()) : p.toString()) + ext.getDotExt());
	}

	/** name without the characters that file names may not hold (\ / : * ? " &lt; &gt; |). */
	public static String removeInvalidChar(String name)
	{
		return name == null ? null : name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "");
	}

	/** The path with '/' separators. */
	public static String convertDelimsUnix(Path p) { return p.toString().replace('\\', '/'); }

	public static String convertDelimsUnix(String s) { return s.replace('\\', '/'); }

	/** dir/name.ext */
	public static Path buildFullFilePath(Path dir, String name, IRvFileExt ext) { return dir.resolve(name + ext.getDotExt()); }

	/** first/more...; more... alone when first is null (a station status without a folder: its patches). */
	public static Path getPath(String first, String... more)
	{
		if (first != null) return Paths.get(first, more);
		return more.length == 0 ? null : Paths.get(more[0], java.util.Arrays.copyOfRange(more, 1, more.length));
	}

	/** first/more...; null when first is null. */
	public static Path getPath(Path first, String... more)
	{
		if (first == null) return null;
		Path p = first;
		for (String s : more) p = p.resolve(s);
		return p;
	}

	/** A file dir/name.ext that does not exist yet: name, else name_1, name_2... */
	public static File getNonDuplicateFileName(String name, Path dir, IRvFileExt ext)
	{
		File f = dir.resolve(name + ext.getDotExt()).toFile();
		for (int i = 1; f.exists(); i++)
			f = dir.resolve(name + "_" + i + ext.getDotExt()).toFile();
		return f;
	}

	/** The first of base.ext1, base.ext2... that exists (with bCaseSensitive false, the extension in upper case is tried too); null if none. */
	public static File getFirstExistingFile(File base, boolean bCaseSensitive, IRvFileExt... exts)
	{
		for (IRvFileExt ext : exts)
		{
			File f = new File(base.getPath() + ext.getDotExt());
			if (f.exists()) return f;
			if (!bCaseSensitive)
			{
				f = new File(base.getPath() + ext.getDotExt().toUpperCase());
				if (f.exists()) return f;
			}
		}
		return null;
	}

	// ------------------------------------------------------------------ listing

	/** The files of dir with the extension ext (not in sub-folders). */
	public static List<File> getFilesByExt(File dir, IRvFileExt ext)
	{
		List<File> l = new ArrayList<>();
		File[] files = dir == null ? null : dir.listFiles();
		if (files != null)
			for (File f : files)
				if (f.isFile() && ext.isFileExtension(f)) l.add(f);
		return l;
	}

	/** The files of dir with the extension ext, in its sub-folders too with bRecursive. */
	public static List<File> findFilesByExt(File dir, IRvFileExt ext, boolean bRecursive)
	{
		List<File> l = new ArrayList<>();
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) return l;
		for (File f : files)
		{
			if (f.isDirectory()) { if (bRecursive) l.addAll(findFilesByExt(f, ext, true)); }
			else if (ext.isFileExtension(f)) l.add(f);
		}
		return l;
	}

	/** The paths of all the files under dir, sub-folders included. */
	public static List<String> getAllFilesIn(Path dir) throws IOException
	{
		List<String> l = new ArrayList<>();
		try (Stream<Path> s = Files.walk(dir))
		{
			s.filter(Files::isRegularFile).forEach(p -> l.add(p.toString()));
		}
		return l;
	}

	// ------------------------------------------------------------------ creating

	public static boolean ensureFolderExists(Path dir) { return ensureFolderExists(dir, false); }

	/** Makes the folder (the folder of the file when bIsFile) with its parents; false when it cannot. */
	public static boolean ensureFolderExists(Path p, boolean bIsFile)
	{
		Path dir = bIsFile ? p.toAbsolutePath().getParent() : p;
		if (dir == null) return true;
		try
		{
			Files.createDirectories(dir);
			return true;
		}
		catch (IOException e)
		{
			Rvlog.logger.error("cannot create folder " + dir + " : " + e);
			return false;
		}
	}

	/** Makes the folder that will hold the file. */
	public static boolean ensurePathToFileExists(Path file) { return ensureFolderExists(file, true); }

	public static boolean ensurePathToFileExists(File file) { return ensureFolderExists(file.toPath(), true); }

	/** Makes f an empty file (created, or truncated). */
	public static boolean ensureEmptyFile(File f)
	{
		try
		{
			ensurePathToFileExists(f);
			Files.write(f.toPath(), new byte[0]);
			return true;
		}
		catch (IOException e)
		{
			Rvlog.logger.error("cannot empty " + f + " : " + e);
			return false;
		}
	}

	public static boolean ensureEmptyDirectory(Path dir, boolean bAskUser) { return ensureEmptyDirectory(dir, bAskUser, null); }

	/**
	 * Makes dir an existing empty folder. When it holds files and bAskUser, the user is asked
	 * first (above parent), and nothing is deleted if he refuses (false).
	 */
	public static boolean ensureEmptyDirectory(Path dir, boolean bAskUser, Component parent)
	{
		if (dir == null) return false;
		if (Files.isDirectory(dir))
		{
			String[] content = dir.toFile().list();
			if (content != null && content.length > 0)
			{
				if (bAskUser)
				{
					int r;
					try
					{
						r = JOptionPane.showConfirmDialog(parent, RvTranslation.getString("RvUtilFile.ttc.emptyFolder", dir), "", JOptionPane.YES_NO_OPTION);
					}
					catch (java.awt.HeadlessException e)
					{
						return false;
					}
					if (r != JOptionPane.YES_OPTION) return false;
				}
				for (String c : content)
					if (!deleteDirNotSymLinks(dir.resolve(c), true)) return false;
			}
			return true;
		}
		return ensureFolderExists(dir);
	}

	public static boolean appendTextToFile(Path file, String text, boolean bNewLine)
	{
		try
		{
			ensurePathToFileExists(file);
			Files.write(file, (text + (bNewLine ? System.lineSeparator() : "")).getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
					StandardOpenOption.APPEND);
			return true;
		}
		catch (IOException e)
		{
			Rvlog.logger.error("cannot write " + file + " : " + e);
			return false;
		}
	}

	// ------------------------------------------------------------------ copying, moving, deleting

	/** Copies the file from to dest (into it when dest is a folder), replacing. */
	public static boolean copyFile(Path dest, Path from)
	{
		try
		{
			Path target = Files.isDirectory(dest) ? dest.resolve(from.getFileName()) : dest;
			ensurePathToFileExists(target);
			Files.copy(from, target, StandardCopyOption.REPLACE_EXISTING);
			return true;
		}
		catch (IOException e)
		{
			Rvlog.logger.error("cannot copy " + from + " to " + dest + " : " + e);
			return false;
		}
	}

	public static boolean copyFolder(File src, File dest) { return copyFolder(src, dest, true); }

	/** Copies the folder src (all it holds) to dest; with bReplace, files already there are replaced, else kept. */
	public static boolean copyFolder(File src, File dest, boolean bReplace)
	{
		Path s = src.toPath(), d = dest.toPath();
		try
		{
			Files.walkFileTree(s, new SimpleFileVisitor<Path>()
			{
				@Override
				public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException
				{
					Files.createDirectories(d.resolve(s.relativize(dir).toString()));
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException
				{
					Path t = d.resolve(s.relativize(file).toString());
					if (bReplace)
						Files.copy(file, t, StandardCopyOption.REPLACE_EXISTING);
					else if (!Files.exists(t))
						Files.copy(file, t);
					return FileVisitResult.CONTINUE;
				}
			});
			return true;
		}
		catch (IOException e)
		{
			Rvlog.logger.error("cannot copy " + src + " to " + dest + " : " + e);
			return false;
		}
	}

	/** Moves the folder src to dest (renaming when it can, else copying then deleting). */
	public static boolean moveFolder(File src, File dest, boolean bReplace)
	{
		try
		{
			ensurePathToFileExists(dest);
			if (bReplace && dest.exists())
				deleteDirNotSymLinks(dest.toPath(), true);
			Files.move(src.toPath(), dest.toPath());
			return true;
		}
		catch (IOException e)
		{
			return copyFolder(src, dest, bReplace) && deleteDirNotSymLinks(src.toPath(), true);
		}
	}

	/**
	 * Deletes p: a file, or a folder with all it holds when bRecursive (links are deleted, not
	 * followed). True when nothing is left.
	 */
	public static boolean deleteDirNotSymLinks(Path p, boolean bRecursive)
	{
		if (p == null || !Files.exists(p, LinkOption.NOFOLLOW_LINKS)) return true;
		try
		{
			if (bRecursive && Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS))
			{
				try (DirectoryStream<Path> ds = Files.newDirectoryStream(p))
				{
					for (Path c : ds)
						if (!deleteDirNotSymLinks(c, true)) return false;
				}
			}
			Files.delete(p);
			return true;
		}
		catch (IOException e)
		{
			Rvlog.logger.error("cannot delete " + p + " : " + e);
			return false;
		}
	}

	public static boolean deleteFile(Path p) { return deleteFile(p.toFile()); }

	/** Deletes the file; true when it is gone (or was never there). */
	public static boolean deleteFile(File f)
	{
		return f == null || !f.exists() || f.delete();
	}

	/** Same as {@link #deleteFile(File)}. */
	public static boolean deleteFileIfExists(File f) { return deleteFile(f); }

	// ------------------------------------------------------------------ backups

	private static File backupOf(File f) { return new File(f.getPath() + BACKUP_SUFFIX); }

	/** Copies f to its backup (replacing an older one when bReplace); returns the backup, null on failure. */
	public static File ensureBackupExists(File f, boolean bReplace)
	{
		File b = backupOf(f);
		if (b.exists() && !bReplace) return b;
		try
		{
			Files.copy(f.toPath(), b.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return b;
		}
		catch (IOException e)
		{
			Rvlog.logger.error("cannot back up " + f + " : " + e);
			return null;
		}
	}

	/** Makes the backup of f only when there is none yet. */
	public static File ensureBackupExistsOnce(File f, boolean bLog)
	{
		File b = backupOf(f);
		if (b.exists()) return b;
		File r = ensureBackupExists(f, false);
		if (r != null && bLog) Rvlog.logger.info("backup made: " + r);
		return r;
	}

	/**
	 * Copies orig to backup when iBackup &gt; 0 and backup does not exist yet (an earlier backup
	 * is the true original), telling log (may be null) what it does.
	 */
	public static boolean ensureBackupExists(int iBackup, File orig, File backup, Consumer<String> log)
	{
		if (iBackup <= 0 || backup.exists()) return true;
		try
		{
			if (log != null) log.accept("Backup of " + orig + " to " + backup);
			Files.copy(orig.toPath(), backup.toPath());
			return true;
		}
		catch (IOException e)
		{
			if (log != null) log.accept("Backup failed: " + e);
			return false;
		}
	}

	/** Renames f to its backup (replacing an older backup). */
	public static boolean renameToBackup(File f)
	{
		File b = backupOf(f);
		try
		{
			Files.move(f.toPath(), b.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		}
		catch (IOException e)
		{
			Rvlog.logger.error("cannot rename " + f + " to its backup : " + e);
			return false;
		}
	}

	/** Puts the backup of f back in its place; false when there is none. */
	public static boolean restoreFromBackup(File f)
	{
		File b = backupOf(f);
		if (!b.exists()) return false;
		try
		{
			Files.copy(b.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		}
		catch (IOException e)
		{
			Rvlog.logger.error("cannot restore " + f + " from its backup : " + e);
			return false;
		}
	}
}
