package subscriptions;

/**
 * State of a shared file as seen by a subscriber. The index is the position used by the counting
 * arrays of the subscriptions dialog.
 */
public enum ShareState {
	UNDEFINED("Undefined", "The state of this share is not known yet", "icons/share/undefined.png"),
	NEW("New", "This share has not been loaded yet", "icons/share/new.png"),
	UP_TO_DATE("Up to date", "The loaded version is the latest one", "icons/share/uptodate.png"),
	OUTDATED("Outdated", "A newer version of this share was published", "icons/share/outdated.png"),
	IGNORED("Ignored", "This share is ignored", "icons/share/ignored.png"),
	DELETED("Deleted", "This share was removed by its publisher", "icons/share/deleted.png"),
	ERROR("Error", "This share could not be read", "icons/share/error.png");

	private final String m_name;
	private final String m_description;
	private final String m_iconName;

	ShareState(String name, String description, String iconName) {
		m_name = name;
		m_description = description;
		m_iconName = iconName;
	}

	public int getIndex() {
		return ordinal();
	}

	public String getName() {
		return m_name;
	}

	public String getDesciption() {
		return m_description;
	}

	public String geticonName() {
		return m_iconName;
	}
}
