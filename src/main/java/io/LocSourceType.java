package io;

/**
 * Origin of a station (locator): what it was made from. The name is what locator files store
 * after "INFILETYPE::", and find reads it back.
 */
public enum LocSourceType {
	UNDEFINED("undefined"),
	PANO("pano"),
	UHD("uhd"),
	POI("poi"),
	VIRTUAL("virtual");

	private final String m_name;

	LocSourceType(String name) {
		m_name = name;
	}

	public String getName() {
		return m_name;
	}

	/**
	 * Matches the stored name or the constant name, ignoring case; anything else is UNDEFINED.
	 */
	public static LocSourceType find(String name) {
		if (name != null) {
			String s = name.trim();
			for (LocSourceType type : values()) {
				if (type.m_name.equalsIgnoreCase(s) || type.name().equalsIgnoreCase(s))
					return type;
			}
		}
		return UNDEFINED;
	}
}
