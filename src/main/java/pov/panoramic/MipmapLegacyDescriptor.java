package pov.panoramic;

import pov.LocatorSourceDescriptor;

import resource.HashableRectangle;
import resource.ISource;
import resource.ImageDescriptor;
import resource.ImageResource;

import util.logging.Rvlog;

/**
 * Wraps a RvLocator to transform it into a resource-pack specific image
 * descriptor. Clients should not embed Locators as they might be transitive.
 */
public class MipmapLegacyDescriptor extends LocatorSourceDescriptor {
	/**
	 * Col and row are kept as bytes, so values outside -128..127 wrap; 200 becomes -56.
	 */
	private final RvPanoResourcePack m_pack;
	
	/**
	 * keep a strong ref to full image descriptor, to prevent locator it wraps from been GCed
	 */
	LocatorSourceDescriptor m_fullImage;
	private byte m_col, m_row;
	
	MipmapLegacyDescriptor( final RvPanoResourcePack rvPanoResourcePack, final LocatorSourceDescriptor descFull, int col, int row ) {
		// The parent gets its own copy of the full image source, which getRectangle later uses to
		// request the full image.
		super(descFull.copy(), descFull.getLocator());
		m_pack = rvPanoResourcePack;
		m_fullImage = descFull;
		m_col = (byte)col;
		m_row = (byte)row;
	}

	@Override public boolean hasSubRectangle() { return true; }

	/**
	 * The current manager might have changed. This method will make the new mgr request a new identical resource
	 * to return the appropriate new rectangle.
	 * @return whatever the current manager thinks for this resource id, or null.
	 */
	@Override public HashableRectangle getRectangle() {
		// The manager is looked up on every call, so a replaced manager answers. A full image that
		// is not loaded yet is loaded synchronously before it is cut.
		ImageResource res = m_pack.getManager().getImage(super.copy());
		if( !res.isReady() ) {
			Rvlog.logger.warn( "loading full res at the last minute to make mipmaps. this shouldn't happen" );
			res.tryToLoadNow();
		}
		return m_pack.getSubRectUHD(res, m_col, m_row);
	}

	@Override
	public boolean equals(Object obj) {
		if( obj instanceof MipmapLegacyDescriptor ) {
			MipmapLegacyDescriptor subRect = (MipmapLegacyDescriptor)obj;
			// Sub-rectangles of the same full image differ only by column and row, so both must
			// match.
			if( super.equals(subRect) && m_col == subRect.m_col && m_row == subRect.m_row) return true;
		}
		return false;
	}

	@Override
	public boolean isMipMapSub() {
		return true;
	}

	@Override
	public boolean isMipMapMulti() {
		return false;
	}
	
	@Override
	public boolean isMipMap() {
		return true;
	}

	@Override public ImageDescriptor toImage( ImageResource.AcceptedMode mode ) {
		HashableRectangle rect = getRectangle();
		// An out-of-range cell gives a descriptor over the null source instead of failing.
		if( rect == null ) return ImageDescriptor.create( ISource.NULL_SOURCE, "out-of-bouds subrectangle" );
		return ImageDescriptor.create(m_fullImage.copy(), mode, rect);
	}
}
