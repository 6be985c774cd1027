package resource;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.Objects;

import rv3D.NotNull;

import util.images.ImageFileExt;
import util.images.RvUtilImage;

/** A resource that provides images. The associated {@link ImageDescriptor} needs to know how to get the data from disk, and what to do with the {@link BufferedImage}
 *  when it is loaded.
 *  There are a lot of details involving the creation of the resource, but it's a factory-case, so you don't ever need to see that. */
public abstract class ImageResource extends Resource<BufferedImage>
{
	/** Types of images that we accept.
	 *  The constants are taken from {@link BufferedImage}.
	 * <p>
	 *  The first accepted type is the one used when converting.
	 */
	public enum AcceptedMode {
		/**
		 * ANY accepts every type and returns images unchanged. Its best type, INT_ARGB, is used
		 * only when a non-buffered Image has to be drawn.
		 */
		ANY() {
			@Override
			public boolean accepts(int iType) {
				return true;
			}

			@Override
			public BufferedImage convert(BufferedImage img) {
				return img;
			}

			@Override
			public int getBestType() {
				return BufferedImage.TYPE_INT_ARGB;
			}
		},
		HRSCAN		(ACCEPTED_MODES_FOR_HRSCAN),
		COLOR		(ACCEPTED_MODES_FOR_COLOR),
		GRAY		(ACCEPTED_MODES_FOR_GRAY),
		DEPTH		(ACCEPTED_MODES_FOR_DEPTH);
		
		private int[] m_vAcceptedTypes;

		private AcceptedMode(int... vAcceptedTypes) {
			// The array is kept by reference, and DEPTH shares COLOR's array, so changing one of
			// the protected arrays changes both modes.
			m_vAcceptedTypes = vAcceptedTypes;
		}
		
		public boolean accepts(int iType) {
			for(int iAccept : m_vAcceptedTypes)
				{if(iAccept == iType) return true;}
			return false;
		}
		
		public BufferedImage convert(BufferedImage img) {
			if(img==null) return null;
			// An accepted type returns the same instance. Otherwise the image is converted to the
			// first listed type: TYPE_BYTE_GRAY stays as is under HRSCAN but becomes TYPE_INT_ARGB
			// under COLOR.
			if(accepts(img.getType()))
				return img;
			return RvUtilImage.convertTo(img, getBestType());
		}
		
		public int getBestType() {
			// Every mode needs at least one type, or this index throws.
			return m_vAcceptedTypes[0];
		}
	}
	
	// Accepted BufferedImage types per mode, preferred type first.
	private static final int[] ACCEPTED_MODES_FOR_HRSCAN	= {BufferedImage.TYPE_INT_ARGB, BufferedImage.TYPE_4BYTE_ABGR, BufferedImage.TYPE_INT_RGB, BufferedImage.TYPE_3BYTE_BGR, BufferedImage.TYPE_BYTE_GRAY};
	protected static final int[] ACCEPTED_MODES_FOR_COLOR	= {BufferedImage.TYPE_INT_ARGB, BufferedImage.TYPE_4BYTE_ABGR, BufferedImage.TYPE_3BYTE_BGR, BufferedImage.TYPE_INT_RGB};
	protected static final int[] ACCEPTED_MODES_FOR_GRAY	= {BufferedImage.TYPE_BYTE_GRAY};
	protected static final int[] ACCEPTED_MODES_FOR_DEPTH	= ACCEPTED_MODES_FOR_COLOR;
	
	private AcceptedMode 	m_mode;
	
	/** Builds the proper kind of image resource for the descriptor :
	 *  a sub-image, a concrete image, or a top-level image. */
	@NotNull
	static ImageResource create(ResourceManagerSystem manager, @NotNull ImageDescriptor desc) {
		Objects.requireNonNull(desc, "Null descriptor.");
		// The sub-rectangle is checked first. getTop() drops the rectangle, so the recursive
		// request resolves to a concrete or top-level image.
		if(desc.rect != null) {
			ImageResource imgTop = manager.getImage(desc.getTop());
			return new SubImageResource(imgTop, desc.rect, manager);
		}
		if(desc.descSource.isConcrete()) {
			Object data = desc.descSource.m_dataConcrete;
			// A null payload also fails this instanceof and is rejected.
			if(!(data instanceof BufferedImage))
				{throw new IllegalArgumentException("concrete image resource can only be created from (Buffered)Image.");}
			return new ConcreteImageResource((Image) data, desc.mode, manager);
		}
		return new TopLevelImageResource(desc, desc.mode, manager);
	}
	
	/** A null mode falls back to {@link AcceptedMode#ANY}.
	 * @param manager */
	protected ImageResource(AcceptedMode mode, ResourceManagerSystem manager) {
		super(BufferedImage.class, manager);
		if(mode == null)	{m_mode = AcceptedMode.ANY;}
		else				{m_mode = mode;}
	}

	public AcceptedMode getMode()	{return m_mode;}
	
	public long getFileSize() {
		Path filePath = getFilePath();
		// Returns 0 when there is no path, as for concrete images, or when the file is missing.
		if(filePath != null && exists())	{return filePath.toFile().length();}
		else			{return 0;}
	}
	
	/** Bounding box of the image. */
	public Dimension getFileDimensions()	{return new Dimension(getWidth(),getHeight());}
	
	/** @return The path of the real file. */
	@Deprecated
	public abstract Path getFilePath();
	
	/** Gets the width of the image. */
	abstract public int getWidth();

	/** Gets the height of the image. */
	abstract public int getHeight();
	
	/** Shared default images. */
	public static synchronized ImageResource getTransparent()	{return ConcreteImageResource.s_transparent;}
	public static synchronized ImageResource GetError() 		{return ConcreteImageResource.s_error;}
	public static synchronized ImageResource GetWhite()			{return ConcreteImageResource.s_white;}
	
	/** Save the image on disk, in the provided format.
	 *  Basic images can't be saved; subclasses that hold their data override this.
	 *  @param filePath
	 *  @param ext
	 *  @return A resource for the saved file.
	 *  @see {@link Resource#addOwner(IOwner)} */
	public ImageResource saveToFile(File filePath, ImageFileExt ext) {
		throw new UnsupportedOperationException("basic images can't be saved");
	}

	@Override @NotNull abstract
	public ImageDescriptor getDescriptor();

	@Override
	public ImageResource addOwner(IOwner<? super BufferedImage> owner) {
		return (ImageResource) super.addOwner(owner);
	}
}
