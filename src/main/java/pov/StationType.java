package pov;

/**
 * Kind of a station, written in .loc files as "LOCATOR TYPE:: " + {@link #getDefaultString()}.
 */
public enum StationType
{
	/** a laser scan station */
	SCAN("SCAN"),
	/** a high definition panoramic photograph */
	UHD("UHD"),
	/** a scan station that also holds a high definition photograph */
	SCANUHD("SCAN/UHD"),
	UNDEFINED("UNDEFINED");

	private final String m_defaultString;

	StationType(String defaultString)
	{
		m_defaultString = defaultString;
	}

	/** @return the text written in station files. */
	public String getDefaultString()
	{
		return m_defaultString;
	}

	/**
	 * @param s the text read from a station file, upper-cased
	 * @return the type whose text or name is s, UNDEFINED when none is
	 */
	public static StationType getTypeFromString(String s)
	{
		if (s != null)
		{
			String t = s.trim();
			for (StationType type : values())
				if (type.m_defaultString.equalsIgnoreCase(t) || type.name().equalsIgnoreCase(t))
					return type;
		}
		return UNDEFINED;
	}
}
