/*
 * Builds a small folder tree and walks it with FileFinder and the glob "*.{msz}". It checks that
 * files in subfolders are found, that the upper-case extension matches, and that .vsz is left out.
 */
package io.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileFinderTest {

	@Test
	void findsFilesByPatternInSubfolders(@TempDir Path dir) throws Exception {
		Files.createDirectories(dir.resolve("models/sub"));
		Files.writeString(dir.resolve("models/a.msz"), "");
		Files.writeString(dir.resolve("models/sub/B.MSZ"), "");
		Files.writeString(dir.resolve("models/c.vsz"), "");
		io.gen.FileFinder finder = new io.gen.FileFinder("*.{msz}");
		Files.walkFileTree(dir, finder);
		// `filenamelist` holds path strings, so only the file names are compared. In String order,
		// "B.MSZ" sorts before "a.msz" because upper case comes first.
		List<String> names = finder.filenamelist.stream().map(s -> Path.of(s).getFileName().toString()).sorted().collect(Collectors.toList());
		assertEquals(List.of("B.MSZ", "a.msz"), names);
	}
}
