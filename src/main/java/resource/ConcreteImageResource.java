package resource;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import rv3D.NotNull;

import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.logging.Rvlog;

/** A {@link Resource} that has no provider, and only contains constructed, concrete data.
 *  There is no reference to the file from which this data originated, if that
 *  even makes sense.
 *  <p>
 *  Since there is no backing asset available, there is no other means than RAM to restore this resource.
 *  Therefore, you need to be careful to only ever flush a concrete resource if
 *  you know it will never be used again. */
class ConcreteImageResource extends ImageResource
{
	/** Create a resource holding the given image, converted to the requested mode.
	 *  @param mode image mode expected
	 *  @param manager*/
	public ConcreteImageResource(final Image img, AcceptedMode mode, ResourceManagerSystem manager)
	{
		super(mode, manager);
		
		BufferedImage buff; 
		
		// A BufferedImage goes through mode.convert and may be kept as the same instance. Any
		// other Image is drawn onto a new image of the mode's best type. Its size must already be
		// known, since getWidth(null) returns -1 otherwise and the BufferedImage constructor
		// rejects it.
		if(img instanceof BufferedImage)
		{	buff = mode.convert((BufferedImage) img);}
		else {
			buff = new BufferedImage(img.getWidth(null), img.getHeight(null), mode.getBestType());
			Graphics graphics = buff.getGraphics();
			graphics.drawImage(img, 0, 0, null);
			graphics.dispose();
		}
		// Calls the parent setter directly, because this class's setData override always throws.
		super.setData(buff);
	}
	
	@Override protected void	setData(BufferedImage data) {throw new UnsupportedOperationException("concreteREsource can't change data");}
	@Override public int		getWidth()		{return data().getWidth();}
	@Override public int		getHeight()		{return data().getHeight();}
	@Override public Path		getFilePath()	{return null;}

	@Override protected BufferedImage obtainDataSync() throws IOException {throw new UnsupportedOperationException("Concrete resource should never load its data.");}
	@Override
	void releaseDataAndCleanup()	{/* the concrete data can't be reloaded, so it is kept. */}
	
	@Override
	public synchronized void flush(boolean bReload) {
		// Never calls the parent flush, so the data is never released; a reload request only
		// produces a warning.
		if(bReload)
			{Rvlog.logger.warn("Cannot reload a concrete resource after flushing it!");}
	}
	
	@Override public BackingDataType getBackingType()	{return BackingDataType.RAM;}

	@Override/** By reference. */
	protected <R> boolean equalsResource(Resource<R> other)	{
		if(other instanceof ConcreteImageResource) {
			ConcreteImageResource res = (ConcreteImageResource) other;
			// Compares image instances, so two resources with identical but separate images are
			// not equal.
			if(data() == res.data()) return true;
			else return false;
		}
		return false;
	}
	
	@Override public long sizeInRAM(boolean selfOnly)	{
		if(data() != null) {
			// Counts data-buffer elements, not bytes: an 8x8 TYPE_INT_ARGB image gives 64.
			return data().getRaster().getDataBuffer().getSize();
		}
		return 0;
	}

	@Override public String toString()	{
		return "ConcreteImageResource " +
				super.toString() +
				" with " +
				((data() != null) ? "image " + data().toString() : "NO image.");
	}

	@Override public boolean exists()	{if (data() != null) return true; else return false;}

	// Default images.
	static final ConcreteImageResource s_transparent = new ConcreteImageResource(RvUtilImage.createSolidImage(0x00000000, 8, 8), AcceptedMode.ANY, ResourceManager.DEFAULT)
	{
		// Equal only to itself, even against another resource sharing the same image instance.
		@Override protected <R> boolean equalsResource(Resource<R> other) {
			if(other == s_transparent)	{return true;}
			return false;
		}
	};
	
	static final ConcreteImageResource s_white = new ConcreteImageResource(RvUtilImage.createSolidImage(0xFFFFFFFF, 8, 8), AcceptedMode.ANY, ResourceManager.DEFAULT)
	{
		@Override protected <R> boolean equalsResource(Resource<R> other) {
			if(other == s_white)	{return true;}
			return false;
		}
	};
	/** This resource is labelled as non-existing. */
	static final ConcreteImageResource s_error = new ConcreteImageResource(RvUtilImage.createSolidImage(0xFFFFFFFF, 8, 8), AcceptedMode.ANY, ResourceManager.DEFAULT)
	{
		@Override protected <R> boolean equalsResource(Resource<R> other) {
			if(other == s_error)	{return true;}
			return false;
		}
		// It holds white 8x8 data yet reports missing, so callers can detect it while still having
		// something to draw.
		@Override public boolean exists() {return false;}
	};
	
	@Override /** Saves the image to disk directly, then returns the (flushed) file resource pointing to it. */
	public ImageResource saveToFile(File filePath, ImageFileExt ext) {
		if (data() == null) {
			Rvlog.logger.error("Cannot save null ConcreteImage data to disk.");
			return null;
		}
		RvUtilImage.saveImage(data(), filePath, ext);
		ImageResource res = ResourceManager.DEFAULT.getImage(ImageDescriptor.create(StreamResource.Source.GENERIC, filePath.toPath()));
		// The manager may return an already cached resource; flushing it discards any existence
		// result cached before the file was written.
		res.flush(false);
		if(!res.exists()) {
			Rvlog.logger.error("Saved image to disk, but file resource says it doesn't exist:\n\t"+filePath);
		}
		return res;
	}
	
	@Override @NotNull
	public ImageDescriptor getDescriptor() {
		if (data() != null) {/** {@link data()} is a {@link BufferedImage}, so it will get the concrete-data constructor. */
			return new ImageDescriptor(data());
		}
		throw new NullPointerException("Concrete Image has no data.");
	}
}
