/*
 * Immutable record of a licence request. The constructor stores its five arguments in final
 * fields, and each getter returns one of them unchanged. Nothing is validated, so any field except
 * the code flag may be null.
 */
package license;

import java.io.File;
import rv3D.Nullable;

/** A request for a project licence: its file and what the licence is to be bound to. */
public class LicenceRequest
{
	private final @Nullable File m_requestFile;
	/**
	 * Set only by the constructor. The request stores no code of its own, only this flag.
	 */
	private final boolean m_bHasCode;
	private final @Nullable String m_hdSerial;
	private final @Nullable String m_dns;
	private final @Nullable String m_secureString;

	public LicenceRequest(@Nullable File requestFile, boolean bHasCode, @Nullable String hdSerial, @Nullable String dns, @Nullable String secureString)
	{
		m_requestFile = requestFile;
		m_bHasCode = bHasCode;
		m_hdSerial = hdSerial;
		m_dns = dns;
		m_secureString = secureString;
	}

	public @Nullable File getLicRequestFile() { return m_requestFile; }
	public boolean isLichasCode() { return m_bHasCode; }
	public @Nullable String getLicHDSerial() { return m_hdSerial; }
	public @Nullable String getLicDNS() { return m_dns; }
	public @Nullable String getSecureString() { return m_secureString; }
}
