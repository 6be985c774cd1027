/*
 * Describes one image stream of a locator, keyed by an image type together with a projection side,
 * which is either the panorama or one of six cube faces. Two descriptors are equal only when they
 * hold the very same locator instance and equal keys. Copies and mipmap variants are built by
 * wrapping a StreamDescriptor and passing it back through the constructor, which keeps a key that
 * already carries a side and otherwise makes it panoramic. A sub-rectangle can be attached with
 * withRectangle and is handed on by toImage.
 */
package pov;

import java.util.Objects;

import resource.HashableRectangle;
import resource.ImageDescriptor;
import resource.ImageResource;
import resource.StreamDescriptor;

import rv3D.NoDiscard;
import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.RvUtil;
import util.geom.Directions;
import util.images.IRvFileExt;
import util.indexation.LocResourceKey;

public class LocatorSourceDescriptor extends StreamDescriptor<LocImageType>
{

	/**
	 * Projection type for a Locator
	 *
	 */
	public enum Projection {
		/**
		 * Each cube side holds its vignette direction; PANORAMIC holds null, which find relies on
		 * to map a null side back to the panorama.
		 */
		PANORAMIC(null), CUBESIDE_UP(Directions.VignetteDirections.UP), CUBESIDE_DOWN(
				Directions.VignetteDirections.DOWN), CUBESIDE_LEFT(
						Directions.VignetteDirections.LEFT), CUBESIDE_RIGHT(
								Directions.VignetteDirections.RIGHT), CUBESIDE_FRONT(
										Directions.VignetteDirections.FRONT), CUBESIDE_BACK(
												Directions.VignetteDirections.BACK);

		private final Directions.VignetteDirections m_dir;

		private Projection(Directions.VignetteDirections dir)
		{
			m_dir = dir;
		}

		public Directions.VignetteDirections getDir()
		{
			return m_dir;
		}

		public boolean isPano()
		{
			if (this == PANORAMIC) return true;
			return false;
		}

		@NotNull
		public static Projection find(@Nullable Directions.VignetteDirections side)
		{
			for (Projection p : values())
			{
				// Compared by reference; PANORAMIC comes first in values(), so a null side returns
				// it here.
				if (side == p.m_dir)
				{
					return p;
				}

			}
			// Any side that matches no constant also ends up as PANORAMIC rather than null.
			return PANORAMIC;
		}
	}

	/**
	 * Default constant that should be synchronized with the Projection enum.
	 */
	public final static Projection[] CUBICS =
	{
			Projection.CUBESIDE_UP, Projection.CUBESIDE_DOWN,
			Projection.CUBESIDE_LEFT, Projection.CUBESIDE_RIGHT,
			Projection.CUBESIDE_FRONT, Projection.CUBESIDE_BACK
	};

	/**
	 * Default constant that should be synchronized with the Projection enum.
	 */
	public final static Projection[] PANORAMICS =
	{
			Projection.PANORAMIC
	};

	//////////////////////
	/// actual object ///
	////////////////////

	/**
	 * Key of the located resource: image type and projection side
	 * 
	 */
	@Deprecated
	@NotNull
	private final LocResourceKey m_keyLoc;

	@NotNull
	private final RvLocator m_locator;

	private HashableRectangle m_rectangle;

	@Override
	public int hashCode()
	{
		// Uses identity hashing of the locator to agree with the reference comparison in equals;
		// the sub-rectangle takes part in neither method, so descriptors that differ only by
		// rectangle are equal.
		return Objects.hash(System.identityHashCode(m_locator), m_keyLoc);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == null || getClass() != obj.getClass()) return false;
		LocatorSourceDescriptor other = (LocatorSourceDescriptor) obj;
		if (m_locator != other.m_locator) return false;
		if (!RvUtil.equalityCheck(m_keyLoc, other.m_keyLoc)) return false;
		return true;
	}

	public RvLocator getLocator()
	{
		return m_locator;
	}

	/**
	 * Create a view descriptor by making a copy of an input stream descriptor
	 *
	 * @param from
	 *            the source stream descriptor at process/service level
	 * @param locator
	 *            the locator source
	 */
	public LocatorSourceDescriptor(@NotNull StreamDescriptor<LocImageType> from, @NotNull RvLocator locator)
	{
		super(from);
		LocImageType type = from.getKey();
		// A key that already carries a side is kept as is, so copying a cube-face descriptor keeps
		// its face; a plain image type is given the PANORAMIC side.
		if (type instanceof LocResourceKey k)
		{
			m_keyLoc = k;
		}
		else
		{
			m_keyLoc = new LocResourceKey(type, Projection.PANORAMIC);
		}
		m_locator = locator;
	}

	@Override
	public LocatorSourceDescriptor copy()
	{
		// The constructor never sets m_rectangle, so the copy starts with no sub-rectangle.
		LocatorSourceDescriptor copy = new LocatorSourceDescriptor(super.copy(), m_locator);
		return copy;
	}

	@Override
	public LocatorSourceDescriptor addExtensions(IRvFileExt... extensions)
	{
		super.addExtensions(extensions);
		return this;
	}

	@NotNull
	public Directions.VignetteDirections getDir()
	{
		// A panoramic key has a null direction, so this throws instead of returning null.
		if (isPano()) throw new UnsupportedOperationException("trying to get the side of a Pano descriptor");
		return getSide().getDir();
	}

	public Projection getSide()
	{
		return getKeyLoc().side();
	}

	@NotNull
	public LocImageType getLocImageType()
	{
		return getKeyLoc();
	}

	@NotNull
	public LocResourceKey getKeyLoc()
	{
		return m_keyLoc;
	}

	@Override
	public String toString()
	{
		return super.toString() + " " + getKeyLoc().toString();
	}

	public boolean isPano()
	{
		return getKeyLoc().side().isPano();
	}

	public boolean isMipMap()
	{
		return getKeyLoc().isMipMap();
	}

	public boolean isMipMapMulti()
	{
		return getKeyLoc().isMipMapMulti();
	}

	public boolean isMipMapSub()
	{
		return getKeyLoc().isMipMapSub();
	}

	@NotNull
	public String suffix()
	{
		// Only multi mipmap keys contribute a suffix; every other kind yields an empty string.
		return isMipMapMulti() ? getKeyLoc().suffix() : "";
	}

	public byte row()
	{
		return -1;
	}

	public byte col()
	{
		return -1;
	}

	public boolean isFirst()
	{
		return getKeyLoc().isFirst();
	}

	public boolean isCubic()
	{
		return getKeyLoc().isCubic();
	}

	@NoDiscard
	@NotNull
	LocatorSourceDescriptor mipmap(int col, int row)
	{
		// Derives the key of tile (col, row) and reuses this descriptor's source, so only the key
		// differs from this descriptor.
		LocResourceKey key = getKeyLoc().mipMap(col, row);
		StreamDescriptor<LocImageType> src = new StreamDescriptor<>(m_source, key);
		return new LocatorSourceDescriptor(src, m_locator);
	}

	@Override
	public boolean hasSubRectangle()
	{
		return m_rectangle != null;
	}

	public boolean isView()
	{
		// A cube face counts as a view unless it is a multi mipmap; a panorama counts only when
		// its key is the first one.
		if (isCubic())
		{
			return !isMipMapMulti();
		}
		else
		{
			return isFirst();
		}
	}

	public ImageDescriptor toImage(ImageResource.AcceptedMode mode)
	{
		return ImageDescriptor.create(copy(), mode, m_rectangle);
	}

	public LocatorSourceDescriptor withRectangle(HashableRectangle rect)
	{
		LocatorSourceDescriptor c = copy();
		// Set on the copy, so this descriptor keeps its own rectangle.
		c.m_rectangle = rect;
		return c;
	}

	/**
	 * Size in byte of a Locator Descriptor assumed at 7 bytes by default
	 */
	public final static int BYTE_SIZE_LOC_SRC_DESC = 7;

}
