/*
 * Checks the text readers: configuration files split into key and values, parsing of numbers,
 * colours and vectors, and a C-style tokenizer read line by line. The first test writes one
 * configuration file and reads it three ways: through an ILineParser, into a map, and into a
 * configuration manager.
 */
package util.gen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.FileNotFoundException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import util.orga.RvConfigurationManager;

class RvUtilParsingTest
{
	@Test
	void configurationLinesAreSplitIntoKeyAndValues(@TempDir Path dir) throws Exception
	{
		Path f = dir.resolve("user.conf");
		// The file holds a comment, a blank line, an empty value, a line without "::", spaces
		// around a key and a value that itself contains "::".
		Files.writeString(f, "# comment\n\nKEY:: a, b ,c\nEMPTY::\nNOSEP\n  OTHER :: x::y\nCOLOR::" + RvUtilParsing.writeColor(Color.ORANGE) + "\n");
		List<List<String>> lines = new ArrayList<>();
		ILineParser splitting = new ILineParser()
		{
			@Override public String getDelimVals() { return ","; }
			@Override public boolean parseLine(List<String> v) { lines.add(v); return !v.get(0).equals("NOSEP"); }
		};
		// parseLine refuses only NOSEP, and the call returns 1, matching that single refused line.
		assertEquals(1, RvUtilParsing.parseConfigFile(splitting, f.toFile()));
		// The comment and the blank line produce no call. Values are split on the parser's comma
		// and trimmed.
		assertEquals(Arrays.asList("KEY", "a", "b", "c"), lines.get(0));
		assertEquals(Arrays.asList("EMPTY", ""), lines.get(1));
		// A line without a separator arrives as its key alone.
		assertEquals(Arrays.asList("NOSEP"), lines.get(2));
		// Only the first "::" splits the line, and the key is trimmed.
		assertEquals(Arrays.asList("OTHER", "x::y"), lines.get(3));
		// a colour stays one value for a parser splitting on commas
		assertEquals(Color.ORANGE, RvUtilParsing.parseColor(lines.get(4).get(1)));

		Map<String, String> m = RvUtilParsing.parseFile(f.toString());
		// parseFile keeps the value whole and trimmed, without splitting it.
		assertEquals(" a, b ,c".trim(), m.get("KEY"));
		RvConfigurationManager cm = new RvConfigurationManager();
		// For this file the call gives null, and the manager then holds the value of OTHER.
		assertNull(RvUtilParsing.readConfigFile(f.toFile(), cm));
		assertEquals("x::y", cm.getConfigurationItem("OTHER"));
		// A missing file throws and does not return a count.
		assertThrows(FileNotFoundException.class, () -> RvUtilParsing.parseConfigFile(splitting, dir.resolve("none").toFile()));
	}

	@Test
	void numbersColoursAndVectorsAreReadFromText()
	{
		assertEquals(12, RvUtilParsing.string2Number("12"));
		// Whole text gives the Integer 12, and a comma is read as the decimal separator.
		assertEquals(3.5, RvUtilParsing.string2Number("3,5"));
		assertEquals(-1.0, RvUtilParsing.string2Number("x", -1.0));
		// without a default, text that is no number is refused (the readers of data lines skip the line)
		assertThrows(NumberFormatException.class, () -> RvUtilParsing.string2Number("abc"));
		// A whole double comes back as an int, and 7.5 stays a double.
		assertEquals(7, RvUtilParsing.doubleToInt(7.0));
		assertEquals(7.5, RvUtilParsing.doubleToInt(7.5));
		Color c = new Color(10, 20, 30, 40);
		// The written colour keeps its alpha through the round trip. "#112233" hex text is read as
		// well.
		assertEquals(c, RvUtilParsing.parseColor(RvUtilParsing.writeColor(c)));
		assertEquals(new Color(0x112233), RvUtilParsing.parseColor("#112233"));
		// Semicolons and spaces both separate components, and two components give null.
		assertTrue(RvUtilParsing.parseVector3("1; 2 3").epsilonEquals(new tuples.Vectors.Vector3d(1, 2, 3), 0));
		assertNull(RvUtilParsing.parseVector3("1 2"));
	}

	@Test
	void cStyleTokenizerSkipsCommentsAndStopsAtLineEnds() throws Exception
	{
		// The quoted string is one token, and both comment styles are skipped. readToEOL stops at
		// the line end, so the second call starts at "next".
		var t = RvUtilParsing.createCStyleTokenizer(new StringReader("set x.1 \"a b\" // gone\n/* gone */ next"));
		assertEquals(Arrays.asList("set", "x.1", "a b"), RvUtilParsing.readToEOL(t));
		assertEquals(Arrays.asList("next"), RvUtilParsing.readToEOL(t));
	}
}
