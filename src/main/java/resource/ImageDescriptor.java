package resource;

import java.awt.image.BufferedImage;
import java.util.Objects;

import pov.LocatorSourceDescriptor;

import rv3D.NoDiscard;
import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.RvUtil;
import util.images.ImageFileExt;
import util.logging.Rvlog;

/**
 * Describes an image needed in resources: a source, an accepted mode, an optional sub-rectangle
 * and whether the image is flagged as large.
 * <p>
 * Descriptors can be concrete. In the case of descriptors describing a {@link BufferedImage}, this just means referencing
 * it directly.
 * Otherwise, the descriptor just defers construction to the resource.
 */
public class ImageDescriptor extends Descriptor
{
	@NotNull final StreamDescriptor descSource;

	@NotNull final ImageResource.AcceptedMode mode;
	@Nullable final HashableRectangle rect;
	final boolean bCheckLarge;
	/** 
	 * Whether this descriptor is tagged as "large".
	 * This can only be defined when creating a descriptor.
	 * @return the large flag.
	 */
	public boolean isLarge() {return bCheckLarge;}
	/** @return A descriptor identical to the current one but with a declared large image. */
	@NoDiscard public ImageDescriptor getLarge()	{return new ImageDescriptor(descSource, mode, rect, true);}
	
	public static <K> ImageDescriptor create(@NotNull ISource<K> source, @NotNull K path) {
		return create(source, path, ImageResource.AcceptedMode.ANY, null);
	}
	public static ImageDescriptor create(@NotNull StreamDescriptor source) {
		return create(source, ImageResource.AcceptedMode.ANY);
	}
	@NotNull
	public static ImageDescriptor create(@NotNull StreamDescriptor<?> descriptor, @NotNull ImageResource.AcceptedMode mode) {
		return create(descriptor, mode, null);
	}

	@NotNull
	public static ImageDescriptor create
	(@Nullable StreamDescriptor<?> source,
	@NotNull  ImageResource.AcceptedMode mode,
	@Nullable HashableRectangle rect)
	{
		return create(source, mode, rect, false);
	}
	@NotNull
	public static ImageDescriptor create
	(@Nullable StreamDescriptor<?> source,
	@NotNull  ImageResource.AcceptedMode mode,
	@Nullable HashableRectangle rect,
	boolean bCheckLarge)
	{
		// A null source is logged and replaced by NULL_DESC, so later steps never see null.
		if(source == null) {
			Rvlog.logger.error("Null source!");
			source = NullStreamResource.NULL_DESC;
		}

		/* If the source is not null and is labelled as concrete, then we point to the image data.
		 * It will be up to clients to make sure the data is appropriate (scaling, mode, etc ..). */
		if(source.isConcrete() && source != NullStreamResource.NULL_DESC) {
			// A null concrete payload passes this check and reaches the cast as null.
			if(source.m_dataConcrete != null && ! (source.m_dataConcrete instanceof BufferedImage)) {
				throw new IllegalArgumentException("Cannot create a concrete image descriptor without proper concrete image data! "+source.m_dataConcrete);
			}
			// Concrete sources drop mode, rect and the large flag; the result is always ANY, with
			// no rectangle and not large.
			return create((BufferedImage) source.m_dataConcrete); 
		}
		
		/** Locator sources define their own sub-rectangle and build the image descriptor themselves. */
		if(source.hasSubRectangle()) {
			if(rect != null)
				Rvlog.logger.warn("incompatible sources : the locator defines a rectangle, and we try to override it");
			// Any source reporting a sub-rectangle must be a LocatorSourceDescriptor, or this cast
			// throws. Both rect and bCheckLarge are ignored here.
			LocatorSourceDescriptor sub = (LocatorSourceDescriptor) source;
			return sub.toImage(mode);
		}

		return new ImageDescriptor(source, mode, rect, bCheckLarge);
	}

	@Override protected ImageDescriptor clone()	{return new ImageDescriptor(this);}

	@NotNull
	public static <K> ImageDescriptor create
	(@NotNull ISource<K> source,
	@NotNull  K key,
	@NotNull  ImageResource.AcceptedMode mode,
	@Nullable HashableRectangle rect)
	{
		return create(new StreamDescriptor<K>(source, key), mode, rect);
	}

	@NotNull
	public static ImageDescriptor create(@NotNull BufferedImage data) { return new ImageDescriptor(data); }

	/**
	 * Builds a descriptor pointing to a copy of the source descriptor.
	 * 
	 * @param source <u>Must be non-null</u>. Descriptor of the source file.
	 * @param mode   desired format of the image; must not be null.
	 */
	protected ImageDescriptor
	(@NotNull StreamDescriptor<?> source,
	 @NotNull ImageResource.AcceptedMode mode,
	 @Nullable HashableRectangle rect, boolean bCheckLarge)
	{
		// Each descriptor keeps its own copy() of the source; quantum() then adds extensions to
		// the new descriptor's copy.
		this.descSource = source.copy();
		this.mode   = Objects.requireNonNull(mode, "Null image mode.");
		this.rect       = rect;
		this.bCheckLarge = bCheckLarge;
	}

	protected ImageDescriptor(@NotNull ImageDescriptor toCopy) {
		this(toCopy.descSource, toCopy.mode, toCopy.rect, toCopy.bCheckLarge);
	}

	protected ImageDescriptor(@NotNull BufferedImage data) {
		// The concrete form always uses ANY, no rectangle and no large flag, whatever the caller
		// wanted.
		rect = null;
		mode = ImageResource.AcceptedMode.ANY;
		bCheckLarge = false;
		descSource = new StreamDescriptor.ConcreteSourceDescriptor(data);
	}

	@Override @NotNull public Class<?> getType() {
		return BufferedImage.class;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ImageDescriptor))
			{return false;}
		
		ImageDescriptor desc = (ImageDescriptor) obj;

		// All four fields take part, so large and non-large descriptors of the same image are
		// different keys. hashCode must use the same fields.
		if (RvUtil.equalityCheck(rect, desc.rect)
		&&  RvUtil.equalityCheck(mode, desc.mode)
		&&  RvUtil.equalityCheck(descSource, desc.descSource)
		&&  RvUtil.equalityCheck(bCheckLarge, desc.bCheckLarge))
			{return true;}
		return false;
	}

	@Override public int hashCode() 	{
		return Objects.hash(rect, mode, descSource, bCheckLarge);
	}

	@NoDiscard
	public ImageDescriptor quantum(ImageFileExt... exts) {
		// Builds a fresh descriptor with the same fields, then adds the extensions only to that
		// one.
		ImageDescriptor descriptor = new ImageDescriptor(descSource, mode, rect, isLarge());
		descriptor.descSource.addExtensions(exts);
		return descriptor;
	}
	
	@Override public String toString() {
		String s = "Base=" + descSource.toString() +
				" with mode(s): " + mode.toString();
		s += "; CheckLarge=" + bCheckLarge;
		if (rect != null)
			s += "; Sub-Rect=" + rect.toString();
		return s;
	}

	/** Descriptor of the full image, with the same source and mode but no sub-rectangle.
	 */
	public ImageDescriptor getTop() {return create(descSource, mode, null);}
}
