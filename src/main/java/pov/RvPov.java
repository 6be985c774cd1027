package pov;

import rv3D.Nullable;

import tuples.Matrices;

import util.geom.RvMatrixTransformation;

/**
 * The point of view of a panoramic view: the station it stands at, the version of that station
 * actually shown (its high resolution version when one is preferred and exists), the acquisition
 * key and the image type. Changing the station here loads nothing; the view loads the images.
 */
public class RvPov
{
	@Nullable private RvLocator m_locator;
	@Nullable private RvLocator m_usedLocator;
	@Nullable private String m_acquisitionKey;
	@Nullable private LocImageType m_imageType;
	private boolean m_bHighResoPreferred;

	public RvPov(@Nullable RvLocator locator, @Nullable LocImageType imageType, @Nullable String acquisitionKey,
			boolean bTakeHighResoVersionIfExists)
	{
		changeLocatorWithoutLoadingAnything(locator, acquisitionKey, bTakeHighResoVersionIfExists, imageType);
	}

	/** Points at another station (or none) without loading any of its data. */
	public void changeLocatorWithoutLoadingAnything(@Nullable RvLocator locator, @Nullable String acquisitionKey,
			boolean bTakeHighResoVersionIfExists, @Nullable LocImageType imageType)
	{
		m_locator = locator;
		m_bHighResoPreferred = bTakeHighResoVersionIfExists;
		m_usedLocator = RvLocator.getAppropriateVersion(locator, bTakeHighResoVersionIfExists);
		m_acquisitionKey = acquisitionKey;
		m_imageType = imageType;
	}

	/** @return the station asked for */
	@Nullable public RvLocator locator() { return m_locator; }

	/** @return the version of the station that is shown */
	@Nullable public RvLocator usedLocator() { return m_usedLocator; }

	@Nullable public String acquisitionKey() { return m_acquisitionKey; }

	/**
	 * @param bFireEvent kept for the callers; the point of view has no listeners of its own, the
	 *            panel that changes the key updates itself.
	 */
	public void setAcquisitionKey(@Nullable String key, boolean bFireEvent) { m_acquisitionKey = key; }

	@Nullable public LocImageType imageType() { return m_imageType; }

	public boolean isHighResoPreferred() { return m_bHighResoPreferred; }

	/** @return a copy of the image-to-data matrix of the shown station: the camera stands at its centre, looking along its image axes. */
	public Matrices.Mat4d transformationMatrix()
	{
		if (m_usedLocator == null)
			return RvMatrixTransformation.createIdentityMatrix();
		return new Matrices.Mat4d(m_usedLocator.matImageToData());
	}

	/** Forgets the station, so it is no longer held by this point of view. */
	public void deallocate()
	{
		m_locator = null;
		m_usedLocator = null;
	}
}
