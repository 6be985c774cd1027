package util;

import java.awt.Color;

import util.text.RvUtilText;

/** HTML texts for Swing labels and dialogs. */
public final class HTMLformat
{
	private HTMLformat() {}

	/**
	 * pattern as HTML, its {0} (or %s) replaced by arg in bold (escaped), its line breaks kept.
	 */
	public static String format(String pattern, String arg)
	{
		String a = "<b>" + RvUtilText.escapeHTML(arg == null ? "" : arg) + "</b>";
		String p = pattern == null ? "" : pattern;
		String body = p.contains("{0}") ? p.replace("{0}", a) : (p.contains("%s") ? p.replace("%s", a) : p + " " + a);
		return "<html>" + body.replace("\n", "<br>") + "</html>";
	}

	/** "#rrggbb" of c. */
	public static String getRGBHexaFromColor(Color c)
	{
		return String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
	}
}
