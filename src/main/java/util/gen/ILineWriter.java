package util.gen;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.file.Files;

import util.RvSystemDef;
import util.logging.Rvlog;

/** Writes configuration lines "KEY&lt;delim&gt;value", read back by an {@link ILineParser}. */
public interface ILineWriter
{
	/** A writer with the default delimiter and no lines of its own. */
	ILineWriter DEFAULT = new ILineWriter() {};

	default String getDelimKeyVal() { return "::"; }

	/** Writes the lines of the file (none by default). */
	default void writeLines(PrintWriter pw) {}

	default String concatLine(String key, String value) { return key + getDelimKeyVal() + (value == null ? "" : value); }

	default void writeLine(PrintWriter p, String key, String value) { p.println(concatLine(key, value)); }

	default void writeLine(PrintWriter p, String line) { p.println(line); }

	/** Writes the lines into file (its folder made when missing); false when it cannot. */
	default boolean writeConfigFile(File file)
	{
		try
		{
			if (file.getParentFile() != null)
				Files.createDirectories(file.getParentFile().toPath());
			try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(Files.newOutputStream(file.toPath()), RvSystemDef.defaultFileCharset)))
			{
				writeLines(pw);
				pw.close();
				if (pw.checkError())
					throw new IOException("write error");
			}
			return true;
		}
		catch (IOException e)
		{
			Rvlog.logger.error("cannot write " + file + " : " + e);
			return false;
		}
	}
}
