/*
 * Lists the reserved keywords and maps a text to its keyword by exact, case-sensitive comparison.
 */
package util.components.parsing;

/**
 * The reserved keywords of rules files.
 */
public enum ParsedKeyword
{
	UNDEFINED(""),
	ALIAS("alias"),
	IMPORT("import"),
	VERSION("version");

	private final String m_sKey;

	ParsedKeyword(String sKey)
	{ m_sKey = sKey; }

	public String getKey() { return m_sKey; }

	public static ParsedKeyword find(String sKey)
	{
		// Null, empty or unknown text gives UNDEFINED.
		if (sKey != null && !sKey.isEmpty())
			for (ParsedKeyword e : values())
				if (e.m_sKey.equals(sKey))
					return e;
		return UNDEFINED;
	}
}
