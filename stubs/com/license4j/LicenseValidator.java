/*
 * Stand-in for the licence validator library the program's licence test calls (its key
 * validation is not available here). It always refuses: whatever the key, the answer is an
 * invalid licence.
 */
package com.license4j;

/** Validates a licence key against a public key, for a product. */
public final class LicenseValidator
{
	private LicenseValidator() {}

	/** Always an invalid licence: no key is ever accepted. */
	public static License validate(String licenseString, String publicKey, String productId, String productEdition,
			String productVersion, Object validationDate, Object validationTime)
	{
		return new License(ValidationStatus.LICENSE_INVALID);
	}
}
