/*
 * Decodes a BufferedImage from the bytes of a stream resource, which is looked up through the
 * manager by the descriptor's stream source on every access rather than held. Loading registers
 * this image as an owner of that stream, takes its supplier, picks a decoder from the extension,
 * and flushes this resource on any failure. Width and height come from the decoded image when
 * present, otherwise from a size read from the stream header and cached in m_size. Existence,
 * backing type and file path are delegated to the stream, and cleanup releases this owner from it.
 */
package resource;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Objects;

import rv3D.NotNull;

import util.gen.RvUtil;
import util.images.IRvFileExt;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.logging.Rvlog;

/** TopLevelImageResources are ImageResources which maintain their own data in RAM. */
class TopLevelImageResource extends ImageResource implements IOwner<IStreamSupplier>
{
	/**
	 * Its descSource is the key used to find the backing stream, so it also decides equality
	 * between image resources.
	 */
	@NotNull
	final ImageDescriptor m_des;
	/**
	 * Header size used while no image is loaded; null until the first header read, then reused by
	 * later width and height calls.
	 */
	private Dimension m_size;

	TopLevelImageResource(@NotNull ImageDescriptor desc, @NotNull AcceptedMode mode, ResourceManagerSystem manager)
	{
		super(mode, manager);
		// requireNonNull throws with this message when desc is null, so the descriptor is set for
		// the life of the object.
		m_des = Objects.requireNonNull(desc,"How did we just create an image from no stream?");
	}

	StreamDescriptor<?> getDescStream()
	{
		return m_des.descSource;
	}

	@Override
	@NotNull
	public ImageDescriptor getDescriptor()
	{
		return m_des;
	}

	@Override
	public void flush(boolean bReload)
	{
		// The stream is flushed before this resource's own data, with the same reload flag for
		// both.
		StreamResource r = getStream();
		r.flush(bReload);
		super.flush(bReload);
	}

	@NotNull
	protected StreamResource getStream()
	{
		ResourceManagerSystem res = ((ResourceManagerSystem) m_manager);
		StreamDescriptor<?> streamDes = getDescStream();
		return res.getStream(streamDes);
	}

	@Override
	protected BufferedImage obtainDataSync() throws IOException
	{
		// addOwner pairs with freeFrom in cleanup; tryToLoadNow yields the supplier whose
		// extension and bytes are used below.
		IStreamSupplier streamSup = getStream().addOwner(this).tryToLoadNow();
		
		IRvFileExt ext = streamSup.getExtension();
		ImageFileExt imExt = ImageFileExt.find(ext);
		
		// An unknown extension is logged and returns null after a flush instead of throwing.
		if(imExt == ImageFileExt.UNKNOWN)
		{
			Rvlog.logger.error("can't read '" + ext.toString() + "' stream as an image: " + this);
			flush(false);
			return null;
		}
		
		try
		{
			try(InputStream stream = streamSup.get()) //using buffered input stream for large files?
			{
				BufferedImage ret; 
				// A null result, such as from an unreadable header, is logged and still returned
				// as null.
				ret = RvUtilImage.load(stream,imExt,getMode(), getDescriptor().isLarge());
				if(ret == null)
				{
					String streamInfo = getDescStream().toString();
					Rvlog.logger.error("Unable to readimage stream ( header possibly corrupt? ) : " + streamInfo);
				}
				return ret;
			}
		}
		catch(OutOfMemoryError e)
		{
			// OutOfMemoryError is not an Exception, so it needs its own catch; it is flushed and
			// rethrown as an IOException like the case below.
			Rvlog.logger.error("Out of memory, cannot load Image: " + this);
			flush(false);
			throw new IOException("out of memory",e);
		}
		catch(Exception e) //other exceptions, such as NullPointerExceptions
		{
			// Any other exception, including runtime ones from the decoder, is logged with its
			// trace, flushed and wrapped.
			Rvlog.logger.error("Caught an error loading image: " + this);
			Rvlog.logger.error(Rvlog.toString(e));
			flush(false);
			throw new IOException("unexpected error",e);
		}
	}

	@Override
	public boolean exists()
	{
		StreamResource r = getStream();
		return r.exists();
	}

	@Override
	public BackingDataType getBackingType()
	{
		StreamResource r = getStream();
		return r.getBackingType();
	}
	@Override
	public Path getFilePath()
	{
		if(getBackingType() == BackingDataType.FILE)
		{
			// Only file-backed streams give a path, taken from the stream descriptor's key through
			// safeCastOrNull.
			return RvUtil.safeCastOrNull(getStream().getDescriptor().getKey(),Path.class);
		}
		return null;
	}
	@Override
	public long sizeInRAM(boolean selfOnly)
	{
		if(isReady())
		{
			DataBuffer buff = data().getRaster().getDataBuffer();
			
			// Bytes = element count times bits per element divided by 8, e.g. 100x100 int pixels:
			// 10000 x 32 / 8 = 40000; the long cast keeps large images from overflowing int.
			// Returns 0 when not ready.
			return ((long) buff.getSize() * DataBuffer.getDataTypeSize(buff.getDataType())) / 8;
		}
		else
		{
			return 0;
		}
	}

	@Override
	protected <G> boolean equalsResource(Resource<G> other)
	{
		if(other instanceof TopLevelImageResource)
		{
			TopLevelImageResource topother = (TopLevelImageResource) other;
			// Two images are equal when they read the same stream descriptor, whatever their mode.
			return getDescStream().equals(topother.getDescStream());
		}
		else
		{
			return false;
		}
	}

	@Override
	protected void cleanup()
	{
		StreamResource s = getStream();
		// Releases the ownership taken by addOwner in loading and in the size lookups.
		s.freeFrom(this);
	}

	@Override
	public String toString()
	{
		return String.format("Image Resource %s of %s",super.toString(),getDescriptor().toString());
	}
	
	@Override
	public int getWidth()
	{
		// Order: decoded image, cached header size, then a fresh header read.
		if(data() != null)
		{
			return data().getWidth();
		}
		else
		{
			if(m_size != null)
			{
				return m_size.width;
			}
			else
			{
				try
				{
					IStreamSupplier supplier = getStream().addOwner(this).tryToLoadNow();
					if(supplier == null)
					{
						// No supplier returns 0 without caching, so the next call tries again.
						return 0;
					}
					ImageFileExt extImg = ImageFileExt.find(getStream().getExtension());
					try(InputStream raw = supplier.getRaw())
					{
						// The size is cached even when its width is 0, so later calls return 0
						// from the cache without rereading.
						m_size = RvUtilImage.getImageSize(raw,extImg);
						if(m_size.width != 0)
						{
							return m_size.width;
						}
					}
				}
				catch(NullPointerException | IOException e)
				{
					// On these exceptions nothing is cached and the method falls through to 0.
					Rvlog.logger.debug("getWidth failed for " + this.toString());
					Rvlog.logger.debug(Rvlog.toString(e));
				}
				
				//Fallback method, when all else fails
				Rvlog.logger.debug("getWidth failed for " + this.toString());
				return 0;
			}
		}
	}
	@Override
	public int getHeight()
	{
		if(data() != null)
		{
			return data().getHeight();
		}
		else
		{
			if(m_size != null)
			{
				return m_size.height;
			}
			else
			{
				
				// Same order and caching as getWidth, reading the height.
				IStreamSupplier supplier = getStream().addOwner(this).tryToLoadNow();
				if(supplier != null)
				{
					try(InputStream raw = supplier.getRaw())
					{
						ImageFileExt extImg = ImageFileExt.find(getStream().getExtension());
						m_size = RvUtilImage.getImageSize(raw,extImg);
						if(m_size.height != 0)
						{
							return m_size.height;
						}
					}
					catch(NullPointerException | IOException e)
					{
						Rvlog.logger.debug("getHeight failed for " + this.toString()); 
						Rvlog.logger.debug(Rvlog.toString(e));
					}
				}
				Rvlog.logger.debug("getHeight failed");
				return 0;
			}
		}
	}


	@Override
	public boolean stillNeedsData(Resource<? extends IStreamSupplier> resource)
	{
		if(resource != null)
		{
			// True only for the stream this image decodes from, matched by descriptor; null gives
			// false.
			if(resource.getDescriptor().equals(getDescStream()))
			{
				return true; 
			}
		}
		return false;
	}
}
