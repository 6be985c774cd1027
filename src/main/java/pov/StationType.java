package pov;

/**
 * Kind of a station, written in .loc files as "LOCATOR TYPE:: " + {@link #getDefaultString()}.
 */
public enum StationType
{
	/** a laser scan station */
	SCAN,
	/** a high definition panoramic photograph */
	UHD,
	/** a scan station that also holds a high definition photograph */
	SCANUHD,
	UNDEFINED;

	/** @return the text written in station files */
	public String getDefaultString()
	{
		return name();
	}

	/**
	 * @param s the text read from a station file
	 * @return the type of that name, ignoring case and spaces around it; UNDEFINED when none is
	 */
	public static StationType getTypeFromString(String s)
	{
		if (s != null)
			for (StationType type : values())
				if (type.name().equalsIgnoreCase(s.trim()))
					return type;
		return UNDEFINED;
	}
}
