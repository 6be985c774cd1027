package util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import util.logging.Rvlog;
import util.text.RvUtilText;

/** A small Markdown reader for the texts the program shows (licence agreement): HTML for Swing. */
public final class MarkDownUtil
{
	private MarkDownUtil() {}

	/** The HTML of the Markdown file; an empty page when it cannot be read. */
	public static String parseFile(Path p)
	{
		try
		{
			return toHTML(Files.readAllLines(p, RvSystemDef.defaultFileCharset));
		}
		catch (IOException e)
		{
			Rvlog.logger.error("cannot read " + p + " : " + e);
			return "<html></html>";
		}
	}

	/**
	 * Headings (# to ######), bullet lists (- or *), paragraphs separated by blank lines, and
	 * **bold**, *italic*, `code` inside lines.
	 */
	public static String toHTML(List<String> lines)
	{
		StringBuilder sb = new StringBuilder("<html><body>");
		boolean inList = false, inPara = false;
		for (String raw : lines)
		{
			String line = raw.trim();
			boolean bullet = line.startsWith("- ") || line.startsWith("* ");
			if (line.isEmpty() || bullet || line.startsWith("#"))
			{
				if (inPara) { sb.append("</p>"); inPara = false; }
			}
			if (!bullet && inList) { sb.append("</ul>"); inList = false; }
			if (line.isEmpty())
				continue;
			if (line.startsWith("#"))
			{
				int level = 0;
				while (level < line.length() && line.charAt(level) == '#') level++;
				level = Math.min(level, 6);
				sb.append("<h").append(level).append('>').append(inline(line.substring(level).trim())).append("</h").append(level).append('>');
			}
			else if (bullet)
			{
				if (!inList) { sb.append("<ul>"); inList = true; }
				sb.append("<li>").append(inline(line.substring(2).trim())).append("</li>");
			}
			else
			{
				sb.append(inPara ? " " : "<p>").append(inline(line));
				inPara = true;
			}
		}
		if (inPara) sb.append("</p>");
		if (inList) sb.append("</ul>");
		return sb.append("</body></html>").toString();
	}

	private static String inline(String s)
	{
		return RvUtilText.escapeHTML(s).replaceAll("\\*\\*(.+?)\\*\\*", "<b>$1</b>").replaceAll("\\*(.+?)\\*", "<i>$1</i>").replaceAll("`(.+?)`",
				"<code>$1</code>");
	}
}
