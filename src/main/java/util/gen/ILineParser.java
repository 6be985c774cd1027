package util.gen;

import java.util.List;

/**
 * Reads the lines of a configuration file "KEY&lt;delim&gt;value" (see
 * {@link RvUtilParsing#parseConfigFile(ILineParser, java.io.File)}).
 */
public interface ILineParser
{
	/** Between key and value; "::" unless overridden. */
	default String getDelimKeyVal() { return "::"; }

	/** Between the values of one key; null: the value is not split. */
	default String getDelimVals() { return null; }

	/** Lines starting with it are skipped. */
	default String getComment() { return "#"; }

	/** Takes one line: its key then its values. True when the line was understood. */
	boolean parseLine(List<String> vParams);
}
