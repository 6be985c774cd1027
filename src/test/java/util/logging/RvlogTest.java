/*
 * Checks that Rvlog, once pointed at a folder, writes its log file there. It also checks that
 * deleteOldestLogs removes the oldest files, judged by the time stamp in their names.
 */
package util.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RvlogTest
{
	@Test
	void logsGoToTheirFolderAndOnlyTheNewestAreKept(@TempDir Path dir) throws Exception
	{
		try
		{
			Rvlog.initialize(dir);
			Rvlog.logger.error("log test message");
			File[] logs = dir.toFile().listFiles((d, n) -> n.endsWith(".log"));
			// Exactly one .log file exists after the first message. If not, the failure message
			// lists the folder.
			assertEquals(1, logs.length, Arrays.toString(dir.toFile().list()));
			assertTrue(Files.readString(logs[0].toPath()).contains("log test message"));
			// older sessions sort before the current one by their time stamp
			for (String old : new String[] { "MS_2001-01-01 00h00m00.log", "MS_2002-01-01 00h00m00.log" })
				Files.writeString(dir.resolve(old), "old");
			// Three logs exist now, and keeping 2 removes the 2001 one, the oldest.
			Rvlog.deleteOldestLogs(2);
			File[] kept = dir.toFile().listFiles((d, n) -> n.endsWith(".log"));
			assertEquals(2, kept.length);
			assertTrue(Arrays.stream(kept).noneMatch(f -> f.getName().startsWith("MS_2001")));
		}
		finally
		{
			// Rvlog is set back with a null folder whether the test passes or fails.
			Rvlog.initialize((Path) null);
		}
	}
}
