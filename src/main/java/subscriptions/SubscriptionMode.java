package subscriptions;

/**
 * Sharing policy of a project: plain sharing, or sharing through a validation that is optional
 * or mandatory.
 */
public enum SubscriptionMode {
	DEFAULT(false), VALIDATION(true), MANDATORYVALIDATION(true);

	private final boolean m_validation;

	SubscriptionMode(boolean validation) {
		m_validation = validation;
	}

	public boolean isAValidationMode() {
		return m_validation;
	}
}
