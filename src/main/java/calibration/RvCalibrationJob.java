package calibration;

import rv3D.Nullable;

/**
 * A calibration of one station against another: the high-resolution station to fit onto a
 * reference scan station. The image files of both are found from their station files when not
 * given.
 */
public class RvCalibrationJob
{
	private final String m_referenceLocatorFileName;
	private final String m_toFitLocatorFileName;
	public @Nullable String referenceImageFileName;
	public @Nullable String toFitImageFileName;

	public RvCalibrationJob(String referenceLocatorFileName, String toFitLocatorFileName)
	{
		m_referenceLocatorFileName = referenceLocatorFileName;
		m_toFitLocatorFileName = toFitLocatorFileName;
	}

	/** The station file of the reference (scan) station. */
	public String referenceLocatorFileName() { return m_referenceLocatorFileName; }

	/** The station file of the station to fit. */
	public String toFitLocatorFileName() { return m_toFitLocatorFileName; }
}
