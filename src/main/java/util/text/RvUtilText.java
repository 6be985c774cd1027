package util.text;

/** Text helpers. */
public final class RvUtilText
{
	private RvUtilText() {}

	/**
	 * s cut in two around the first (bFirst) or last occurrence of delim: {before, after};
	 * {s, ""} when delim is absent, null for a null s.
	 */
	public static String[] splitOne(String s, String delim, boolean bFirst)
	{
		if (s == null)
			return null;
		int i = bFirst ? s.indexOf(delim) : s.lastIndexOf(delim);
		if (i < 0)
			return new String[] { s, "" };
		return new String[] { s.substring(0, i), s.substring(i + delim.length()) };
	}

	/** s up to (not including) its last occurrence of sep; s itself when there is none. */
	public static String trimBeforeLast(String s, String sep)
	{
		int i = s.lastIndexOf(sep);
		return i < 0 ? s : s.substring(0, i);
	}

	/** s as HTML for Swing (line breaks kept), its &amp; &lt; &gt; escaped when bEscape. */
	public static String wrapHTML(String s, boolean bEscape)
	{
		String t = s == null ? "" : s;
		if (bEscape)
			t = escapeHTML(t);
		return "<html>" + t.replace("\n", "<br>") + "</html>";
	}

	public static String escapeHTML(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** n spaces. */
	public static String getIndent(int n)
	{
		return " ".repeat(Math.max(0, n));
	}

	/** The indentation of a line at depth level of a tree dump (two spaces a level). */
	public static String getIndentLine(int level)
	{
		return "  ".repeat(Math.max(0, level));
	}
}
