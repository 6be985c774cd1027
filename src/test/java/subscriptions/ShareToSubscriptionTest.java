package subscriptions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.gen.FileFinder;
import io.gen.ZipUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A share as the sharing writes it (the group's binary zipped with its description in the zip
 * comment) is found in the share folder and read as a subscription.
 */
class ShareToSubscriptionTest {

	@Test
	void sharedFileIsPickedUpWithItsDescription(@TempDir Path dir) throws Exception {
		Path content = Files.createDirectories(dir.resolve("tmp"));
		Files.write(content.resolve("Pumps.msb"), new byte[] { 1, 2, 3 });
		long shared = 1_700_000_000_000L;
		String comment = "SHAREUSER:: alice\r\nSHAREDDATE:: " + shared + "\r\nPROJECTNAME:: Plant\r\nGROUPNAME:: Pumps\r\n";
		Path shareFolder = Files.createDirectories(dir.resolve("share"));
		Path shareFile = shareFolder.resolve("Pumps.msz");
		assertTrue(ZipUtils.zipFolder(content, comment, shareFile));

		FileFinder finder = new FileFinder("*.msz");
		Files.walkFileTree(shareFolder, finder);
		assertEquals(1, finder.filenamelist.size());
		SubscriptionObject sub = new SubscriptionObject(Path.of(finder.filenamelist.get(0)));
		assertEquals("Pumps", sub.getGroupname());
		assertEquals("alice", sub.getSharedAsUser());
		assertEquals("Plant", sub.getProjectname());
		assertEquals(new Date(shared), sub.getDatePublished());
		assertEquals(ShareState.UNDEFINED, sub.getState());
	}
}
