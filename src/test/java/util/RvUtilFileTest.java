/*
 * Exercises the file helpers against a JUnit temporary folder: backups and their restore, folder
 * creation, copying, emptying and moving, and the handling of names and extensions. Each test
 * builds its files inside the folder it is given, so no state is shared between tests.
 */
package util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import util.images.ImageFileExt;

class RvUtilFileTest
{
	@Test
	void backupsKeepTheFirstStateUntilRestored(@TempDir Path dir) throws Exception
	{
		File f = dir.resolve("launch.myp").toFile();
		Files.writeString(f.toPath(), "v1");
		// The backup is taken while the file still holds "v1". The later call to the Once variant
		// must leave it as it is, which is checked after "v2" is written.
		File b = RvUtilFile.ensureBackupExists(f, true);
		assertNotNull(b);
		Files.writeString(f.toPath(), "v2");
		RvUtilFile.ensureBackupExistsOnce(f, false);
		assertEquals("v1", Files.readString(b.toPath()));
		assertTrue(RvUtilFile.restoreFromBackup(f));
		assertEquals("v1", Files.readString(f.toPath()));
		// After the restore, renaming to the backup moves the file away, so its own path no longer
		// exists.
		assertTrue(RvUtilFile.renameToBackup(f));
		assertFalse(f.exists());
	}

	@Test
	void foldersAreMadeEmptiedAndCopied(@TempDir Path dir) throws Exception
	{
		Path src = dir.resolve("src");
		assertTrue(RvUtilFile.ensurePathToFileExists(src.resolve("a/b/c.txt")));
		Files.writeString(src.resolve("a/b/c.txt"), "c");
		Path dst = dir.resolve("dst");
		assertTrue(RvUtilFile.copyFolder(src.toFile(), dst.toFile(), true));
		assertEquals("c", Files.readString(dst.resolve("a/b/c.txt")));
		// The copy recreates the nested a/b/c.txt tree, yet the listing holds one entry, so the a
		// and b folders are not counted.
		assertEquals(1, RvUtilFile.getAllFilesIn(dst).size());
		// Emptying keeps dst itself but removes everything inside it.
		assertTrue(RvUtilFile.ensureEmptyDirectory(dst, false));
		assertEquals(0, dst.toFile().list().length);
		assertTrue(RvUtilFile.moveFolder(src.toFile(), dst.toFile(), true));
		assertFalse(Files.exists(src));
		assertTrue(Files.exists(dst.resolve("a/b/c.txt")));
	}

	@Test
	void namesAndExtensions(@TempDir Path dir) throws Exception
	{
		// A dot in a folder name is not an extension: "a.b/c" stays whole, while "x/y.png" loses
		// ".png".
		assertEquals("a.b/c", RvUtilFile.removeExtension("a.b/c"));
		assertEquals("x/y", RvUtilFile.removeExtension("x/y.png"));
		assertEquals("img", RvUtilFile.baseName(Path.of("d", "img.jpg")));
		assertEquals("x.png", RvUtilFile.ensureExtension(Path.of("x.jpg"), ImageFileExt.PNG, true).toString());
		Files.writeString(dir.resolve("n.png"), "");
		// n.png already exists, so the first free name takes the suffix _1.
		assertEquals("n_1.png", RvUtilFile.getNonDuplicateFileName("n", dir, ImageFileExt.PNG).getName());
		// There is no n.jpg, so the search goes through the extensions in the given order and
		// stops at n.png.
		assertEquals(dir.resolve("n.png").toFile(), RvUtilFile.getFirstExistingFile(dir.resolve("n").toFile(), false, ImageFileExt.JPG, ImageFileExt.PNG));
		// The characters ':', '*' and '?' are dropped.
		assertEquals("ab", RvUtilFile.removeInvalidChar("a:*b?"));
	}
}
