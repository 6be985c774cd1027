/*
 * Lists the validation states a published share can take, each carrying a display name, a
 * description and an icon path, read through its getters. Unlike ShareState, it offers no index
 * accessor.
 */
package subscriptions;

/**
 * Validation state of a published share when the sharing policy asks for a validation.
 */
public enum ShareValidationState {
	/**
	 * Uses the same icon files as ShareState's UNDEFINED and ERROR for its undefined and error
	 * states.
	 */
	UDEFINED("Undefined", "No validation state", "icons/share/undefined.png"),
	PENDING("Pending", "Waiting for a validation", "icons/share/pending.png"),
	VALIDATED("Validated", "The share was validated", "icons/share/validated.png"),
	REFUSED("Refused", "The share was refused", "icons/share/refused.png"),
	ERROR("Error", "The validation state could not be read", "icons/share/error.png");

	private final String m_name;
	private final String m_description;
	private final String m_iconName;

	ShareValidationState(String name, String description, String iconName) {
		m_name = name;
		m_description = description;
		m_iconName = iconName;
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
