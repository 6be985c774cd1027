package util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class RvTranslationTest
{
	@Test
	void textsComeFromTheBundleWithTheirArguments()
	{
		assertEquals("Yes", new RvTranslation("Base.YES").toString());
		// a key of the bundle that takes an argument
		assertEquals("Path not found: /a/b", RvTranslation.getString("System.Errors.pathNotFound", "/a/b"));
		// keys missing from the bundle show themselves, their arguments kept
		assertEquals("No.Such.key", RvTranslation.getString("No.Such.key"));
		assertEquals("No.Such.key 3 x", new RvTranslation("No.Such.key", 3, "x").toString());
		// a missing tooltip is none
		assertEquals("", new RvTranslation("Base.YES").getTooltip().toString());
		// a null key shows its arguments, a nested translation its text
		assertEquals("already translated", new RvTranslation(null, "already translated").toString());
		assertEquals("Title: Yes", RvTranslation.format("Title: {0}", new RvTranslation("Base.YES")));
	}

	@Test
	void nonTranslationsShowTheirTextAsItIs()
	{
		RvTranslation t = new RvNonTranslation(new RvTranslation("Base.NO"));
		assertEquals("No", t.toString());
		assertEquals("Base.YES", new RvNonTranslation("Base.YES").toString());
		assertEquals("", RvTranslation.EMPTY.toString());
		assertEquals("Base.YES.tooltip", new RvTranslation("Base.YES").getTooltip().getKey());
	}
}
