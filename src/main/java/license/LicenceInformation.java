/*
 * Immutable holder of how a project licence is secured. The constructor stores each argument in a
 * final field, and each getter returns its field as given, with no check. Every value except the
 * code flag may be null, so callers must test for null before use.
 */
package license;

import java.io.File;
import rv3D.Nullable;

/** What a project licence says of how the project is secured (its file, code, disk and domain). */
public class LicenceInformation
{
	private final @Nullable File m_licenceFile;
	/**
	 * The flag and m_secureCode are passed separately and are not checked against each other.
	 */
	private final boolean m_bSecureWithCode;
	private final @Nullable String m_secureCode;
	private final @Nullable String m_hdSerial;
	private final @Nullable String m_domain;
	private final @Nullable String m_secureString;

	public LicenceInformation(@Nullable File licenceFile, boolean bSecureWithCode, @Nullable String secureCode,
			@Nullable String hdSerial, @Nullable String domain, @Nullable String secureString)
	{
		m_licenceFile = licenceFile;
		m_bSecureWithCode = bSecureWithCode;
		m_secureCode = secureCode;
		m_hdSerial = hdSerial;
		m_domain = domain;
		m_secureString = secureString;
	}

	public @Nullable File getlicenceFile() { return m_licenceFile; }
	public boolean isSecureWithCode() { return m_bSecureWithCode; }
	public @Nullable String getSecureCode() { return m_secureCode; }
	public @Nullable String getSecureWithHDSerial() { return m_hdSerial; }
	public @Nullable String getSecureWithDomain() { return m_domain; }
	public @Nullable String getSecureString() { return m_secureString; }
}
