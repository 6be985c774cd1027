/*
 * Stand-in for the licence validator library the program's licence test calls (its key
 * validation is not available here). A licence from it is always invalid and carries no signed
 * feature.
 */
package com.license4j;

import java.util.Collections;
import java.util.Map;

/** A licence as the validator returns it. */
public class License
{
	/** The text of a licence: its signed custom features. */
	public static class LicenseText
	{
		private final Map<String, String> m_features;

		LicenseText(Map<String, String> features) { m_features = features; }

		/** The value of a signed custom feature; null when the licence has none (always, here). */
		public String getCustomSignedFeature(String name) { return m_features.get(name); }
	}

	private final ValidationStatus m_status;
	private final LicenseText m_text = new LicenseText(Collections.emptyMap());

	License(ValidationStatus status) { m_status = status; }

	public ValidationStatus getValidationStatus() { return m_status; }

	public LicenseText getLicenseText() { return m_text; }
}
