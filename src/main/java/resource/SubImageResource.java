/*
 * Image resource for a rectangular zone of another image resource. Its pixels come from loading
 * the parent and cutting the zone out with createSubImage. Existence, backing type, file path and
 * descriptor source are taken from the parent. It registers itself as an owner of the parent
 * whenever it gains owners or loads. It releases that ownership in cleanup, or when isDataNeeded
 * finds no need of its own.
 */
package resource;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;

import rv3D.NotNull;

import util.images.RvUtilImage;
import util.logging.Rvlog;

class SubImageResource extends ImageResource implements IOwner<BufferedImage>
{
	private final ImageResource m_parent;
	private final HashableRectangle m_zone;

	SubImageResource(ImageResource parent, HashableRectangle zone, ResourceManagerSystem manager)
	{
		super(parent.getMode(), manager);
		assert parent != null;
		assert zone != null;
		m_parent = parent;
		m_zone = zone;
	}

	@Override public boolean exists(){return m_parent.exists();}
	@Override public BackingDataType getBackingType(){return m_parent.getBackingType();}
	@Override public Path getFilePath() {return m_parent.getFilePath(); }

	@Override protected <G> boolean equalsResource(final Resource<G> other)
	{
		if (other instanceof SubImageResource)
		{
			final SubImageResource otherDerived = (SubImageResource) other;
			if (m_parent.equalsResource(otherDerived.m_parent) && m_zone.equals(otherDerived.m_zone))
				return true;
		}
		return false;
	}

	@Override public long sizeInRAM(final boolean bStructural)
	{
		if (bStructural)
			return 0L;
		return m_parent.sizeInRAM(false);
	}

	@Override protected void cleanup(){m_parent.freeFrom(this);}
	@Override public String toString()
	{
		return String.format("%s %s in %s", m_zone.toString(), super.toString(), m_parent.toString());
	}

	/**
	 * Zone fields z and w are used as width and height. A value of 0, or one past the image size,
	 * means the full extent, and a negative value is measured back from the right or bottom edge.
	 * For a 100-pixel-wide image with x=10 and z=-5, w becomes 100-10-5=85. With z=0, w starts at
	 * 100 and is then clipped to 90 so the zone ends at the image edge.
	 */
	BufferedImage createSubImage(BufferedImage imgFull)
	{
		if (imgFull == null)
			return null;
		int w = m_zone.z;
		int h = m_zone.w;
		final int x = m_zone.x;
		final int y = m_zone.y;
		if (w == 0 || w > imgFull.getWidth())
			w = imgFull.getWidth();
		else if (w < 0)
			w = imgFull.getWidth() - x + w;
		if (h == 0 || h > imgFull.getHeight())
			h = imgFull.getHeight();
		else if (h < 0)
			h = imgFull.getHeight() - y + h;
		// image is smaller than expected sub-image
		if(x + w > imgFull.getWidth())
			w = imgFull.getWidth() - x;
		if(y + h > imgFull.getHeight()) {
			Rvlog.logger.debug("rectifying region height for image : " + m_zone.toString());
			h = imgFull.getHeight() - y;
		}

		// Width and height are kept at least 1 even when x or y lies past the image. Any exception
		// from the cut itself turns into a null result.
		if(w <= 0)
			w = 1;
		if (h <= 0)
			h = 1;

		try
		{
			return RvUtilImage.getSubimage(imgFull, x, y, w, h);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	@Override
	protected BufferedImage obtainDataSync() throws IOException
	{
		m_parent.addOwner(this);
		final BufferedImage parent = m_parent.addOwner(this).loadNow();
		return createSubImage(parent);
	}
	@Override public SubImageResource addOwner(@NotNull final IOwner<? super BufferedImage> owner)
	{
		super.addOwner(owner);
		m_parent.addOwner(this);
		return this;
	}

	@Override public void freeFrom(final IOwner<? super BufferedImage> owner)
	{
		super.freeFrom(owner);
	}

	/**
	 * Unless a child of this classes requires the real BufferedImage stored in this Resource,
	 * then the Resource shall remain subject to Garbage Collection.
	 */
	@Override public boolean isDataNeeded()
	{
		// Freeing from the parent happens as a side effect of this query. It comes before asking
		// whether the parent still needs its data for other owners.
		if (m_parent != null && !super.isDataNeeded())
		{
			m_parent.freeFrom(this);
			return m_parent.isDataNeeded();
		}
		return true;
	}

	@Override public int getWidth()
	{
		if (data() != null)
			return data().getWidth();
		return m_zone.z;
	}
	@Override public int getHeight()
	{
		if (data() != null)
			return data().getHeight();
		return m_zone.w;
	}
	@Override public boolean stillNeedsData(final Resource<? extends BufferedImage> resource)
	{
		if (hasOwners())
		{
			if (m_parent != null && m_parent.equalsResource(resource))
				return true;
		}
		return false;
	}

	@Override public @NotNull ImageDescriptor getDescriptor()
	{
		final ImageDescriptor descParent = m_parent.getDescriptor();
		return new ImageDescriptor(descParent.descSource, getMode(), m_zone, descParent.isLarge());
	}
}
