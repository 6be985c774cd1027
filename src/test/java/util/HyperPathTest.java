/*
 * Checks how HyperPath tells file paths from URIs, the solving of configuration variables inside
 * links, and RvSystemDef's reading and ordering of format versions and its system group
 * capabilities.
 */
package util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import util.gen.VersionNumber;

class HyperPathTest
{
	@Test
	void linksAreFilePathsUnlessTheyHaveAScheme()
	{
		assertTrue(new HyperPath("C:\\data\\plan.pdf").isPath());
		assertTrue(new HyperPath("/data/plan.pdf").isPath());
		// Text with a scheme is not a path, and getPath gives null for it.
		assertFalse(new HyperPath("https://example.org/a b").isPath());
		assertNull(new HyperPath("https://example.org/a b").getPath());
		// Built with URI.class and asked with true, the space comes back encoded as %20; the same
		// text built without URI.class and asked with false gives null.
		assertEquals("https://example.org/a%20b", new HyperPath("https://example.org/a b", URI.class).getURI(true).toString());
		assertNull(new HyperPath("https://example.org/a b").getURI(false));
		assertTrue(new HyperPath("").isEmpty());
		assertEquals(Path.of("/data/plan.pdf"), new HyperPath("/data/plan.pdf", Path.class).getPath());
	}

	@Test
	void configurationVariablesAreSolvedInLinks()
	{
		util.orga.RvConfigurationManager cm = new util.orga.RvConfigurationManager();
		cm.setConfigurationItem("DOCS_PATH", "/data/docs");
		// "<DOCS_PATH>" is replaced by the manager's value and the rest is appended: /data/docs
		// plus plan.pdf gives /data/docs/plan.pdf.
		HyperPath flat = new HyperPath("<DOCS_PATH>plan.pdf", Path.class).getFlat(cm, null);
		assertEquals(Path.of("/data/docs/plan.pdf"), flat.getPath());
	}

	@Test
	void formatVersionsAreReadAndOrdered()
	{
		// Surrounding spaces and an upper-case V are accepted; toString gives the lower-case form.
		VersionNumber v11 = RvSystemDef.getVersionNumber(" V1.1 ");
		assertEquals("v1.1", v11.toString());
		assertNull(RvSystemDef.getVersionNumber("1.x"));
		// v1.10 counts as newer than v1.1, so the minor part is compared as 10 against 1, not as a
		// decimal fraction.
		assertTrue(VersionNumber.isStrictlyNewer(RvSystemDef.getVersionNumber("v1.10"), v11));
		assertFalse(VersionNumber.isStrictlyNewer(v11, RvSystemDef.getHighestAcceptedVersionNumber()));
		assertEquals(Boolean.FALSE, RvSystemDef.getSystemGroupCapabilities(RvSystemDef.SystemGroup.Subscriptions).getConfigurationItem(3));
		assertEquals(0, RvSystemDef.SystemGroup.NULL.capabilities().nbConfigurationItems());
	}
}
