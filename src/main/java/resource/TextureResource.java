/*
 * Turns an image resource into a Java 3D texture and hands out one clone per Canvas3D. The
 * constructor fetches the image resource from the manager and registers this texture as its owner.
 * Loading pulls the image through that ownership and converts it with imageToTexture. A null image
 * falls back to the shared transparent texture. Replacing the loaded texture with a different
 * instance drops every per-canvas clone, and cleanup releases the image. Static helpers also build
 * 3D textures from image stacks and map image types to texture formats.
 */
package resource;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.ImageComponent;
import org.jogamp.java3d.ImageComponent2D;
import org.jogamp.java3d.ImageComponent3D;
import org.jogamp.java3d.Texture;
import org.jogamp.java3d.Texture2D;
import org.jogamp.java3d.Texture3D;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.RvUtil;
import util.images.RvUtilImage;
import util.logging.Rvlog;

public class TextureResource extends Resource<Texture> implements IOwner<BufferedImage>
{
	@NotNull final private ImageResource m_resImage;		public static BufferedImage s_transparentImg;

	@Override public TextureResource addOwner(IOwner<? super Texture> owner){return (TextureResource)super.addOwner(owner);}
	@Override public TextureResource addOwner(IWatcher<? super Texture> watcher){return (TextureResource)super.addOwner(watcher);}

	protected static TextureResource create(final ResourceManagerSystem manager, final @NotNull TextureDescriptor desc)
	{
		Objects.requireNonNull(desc, "Null texture descriptor.");
		return new TextureResource(desc, manager);
	}
	private TextureResource(TextureDescriptor desc, ResourceManagerSystem manager)
	{
		super(Texture.class, manager);
		// Fails at construction if the manager yields no image resource. Ownership is added right
		// after, so the image counts this texture among its owners.
		m_resImage = Objects.requireNonNull(manager.getImage(desc.descImage));
		getResImage().addOwner(this);
	}

	// region With Per-Canvas data cache management

	/** For-Context Saved Texture, which calls for the "cloneNodeComponent" method */
	private final Map<Canvas3D, Texture> m_contextualData = Collections.synchronizedMap(new HashMap<>());

	/** Returns a clone of the loaded texture for the given canvas, created on first request. */
	public Texture getForContext(Canvas3D pContext)
	{
		if (!isReady())
			return null;
		// computeIfAbsent on the synchronized map runs getClone under the map's lock, so
		// concurrent requests for one canvas share a single clone.
		return m_contextualData.computeIfAbsent(pContext, c -> getClone());
	}

	/** If this is not the same as the one that was previously set, then purge the stored values*/
	@Override
	protected void setData(Texture data)
	{
		Texture prev = data();
		super.setData(data);
		// This is a reference comparison: a new Texture object clears the clones even if it is
		// equal, since they were copied from the old one.
		if(prev != data)
			m_contextualData.clear();
	}

	private Texture getClone()
	{
		Texture cloneNodeComponent = (Texture) data().cloneNodeComponent(false);
		cloneNodeComponent.setBoundaryModeS(data().getBoundaryModeS());
		cloneNodeComponent.setBoundaryModeT(data().getBoundaryModeT());
		cloneNodeComponent.setMagFilter(data().getMagFilter());
		cloneNodeComponent.setMinFilter(data().getMinFilter());
		return cloneNodeComponent;
	}

	// endregion

	@Override public synchronized void flush(boolean bReload)
	{
		if(getResImage() != null)
			getResImage().flush(bReload);
		super.flush(bReload);
	}

	@Override protected <G> boolean equalsResource(final Resource<G> other)
	{
		if (other instanceof TextureResource)
		{
			final TextureResource otherDerived = (TextureResource) other;
			if (getResImage() == null)
			{
				if (this == otherDerived)
					return true;
				return false;
			}
			return getResImage().equalsResource(otherDerived.getResImage());
		}
		return false;
	}
	@Override public long sizeInRAM(final boolean bStructural)
	{
		if (bStructural)
			return 0L;
		// Memory is reported as the source image's; no separate figure is kept for the texture,
		// and its structural size is zero.
		return getResImage().sizeInRAM(false);
	}

	public @NotNull ImageResource getResImage()
	{
		return m_resImage;
	}
	@Override public boolean exists()
	{
		return getResImage().exists();
	}
	@Override protected Texture obtainDataSync() throws IOException
	{
		final BufferedImage img = getResImage().addOwner(this).loadNow();
		return imageToTexture(img);
	}
	private static Texture imageToTexture(BufferedImage img){
		if(img == null)
			return getTransparentTexture();
		// Image types without a mapping get -1. The image is then converted to ARGB and the RGBA
		// format is used.
		int format = getFormatTexture(img.getType());
		int bWidth = 0;
		if(format == -1) {
			format = Texture.RGBA; // RGBA Transparent image
			img = RvUtilImage.convertToARGB(img);
		}

		// Single base level with border width 0, sized to the image.
		Texture2D t2 = new Texture2D(Texture.BASE_LEVEL, format, img.getWidth(), img.getHeight(), bWidth);
		t2.setImage(0, new ImageComponent2D(toImageFormat(format), img, false, false));

		return t2;
	}
	public static Texture imagesToTexture3D(@Nullable BufferedImage[] imgs)
	{
		if(RvUtil.isNullOrEmpty(imgs))
			return getTransparentTexture();
		// Format, width and height come from the first image only, and the depth is imgs.length.
		// An unmapped type returns null here instead of converting.
		BufferedImage img = imgs[0];
		int format = getFormatTexture(img.getType());
		if(format == -1) {
			return null;
		}

		Texture3D t3 = new Texture3D(Texture.BASE_LEVEL, format, img.getWidth(), img.getHeight(), imgs.length);

		ImageComponent3D comp = new ImageComponent3D(toImageFormat(format), imgs, false, false);
		t3.setImage(0, comp);
		return t3;
	}

	/** Maps a texture format to the matching image component format. */
	private static int toImageFormat(int texFormat)
	{
		switch (texFormat)
		{
			case Texture.LUMINANCE_ALPHA: return ImageComponent.FORMAT_LUM8_ALPHA8;
			case Texture.LUMINANCE: return ImageComponent.FORMAT_CHANNEL8;
			case Texture.RGB: return ImageComponent.FORMAT_RGB;
			default: return ImageComponent.FORMAT_RGBA;
		}
	}

	/**
	 * INT_RGB, INT_ARGB, 3BYTE_BGR and BYTE_INDEXED map to RGBA, and USHORT_GRAY maps to
	 * LUMINANCE_ALPHA. Any other type, such as TYPE_BYTE_GRAY, gives -1.
	 */
	public static int getFormatTexture(int imgType)
	{
		int format = -1;
		switch (imgType)
		{
			case BufferedImage.TYPE_INT_RGB:
			case BufferedImage.TYPE_INT_ARGB:
			case BufferedImage.TYPE_3BYTE_BGR:
				format = Texture.RGBA;
				break;
			case BufferedImage.TYPE_USHORT_GRAY:
				format = Texture.LUMINANCE_ALPHA;
				break;
			case BufferedImage.TYPE_BYTE_INDEXED:
				format = Texture.RGBA;
				break;
		}
		return format;
	}
	@Override protected void cleanup(){getResImage().freeFrom(this);}
	@Override public String toString(){return "Texture " + super.toString() + " from " + getResImage();}

	/**
	 * TRANSP is built by class initialization the first time getTransparent is called. It carries
	 * a permanent owner, and load failures are only logged.
	 */
	private static class StaticTextures
	{
		private static final TextureResource TRANSP = make(ImageResource.getTransparent());
		private static TextureResource make(final ImageResource img)
		{
			TextureResource texture = ResourceManager.DEFAULT.getTexture(img).addOwner(IOwner.permanent());
			try
			{texture.loadNow();}
			catch (OutOfMemoryError | IOException e)
			{Rvlog.logger.error("error initializing default textures");}
			return texture;
		}
	}
	public static TextureResource getTransparent() {
		return StaticTextures.TRANSP;
	}
	public static Texture getTransparentTexture(){
		return getTransparent().tryToLoadNow();
	}
	public static TextureResource getWhite()
	{
		// Asks the default manager on every call; the result is not cached here.
		return ResourceManager.DEFAULT.getTexture(ImageResource.GetWhite());
	}
	public static Texture getWhiteTexture()
	{
		return getWhite().tryToLoadNow();
	}

	public long getFileSize(){ return getResImage().getFileSize();}

	/** The source image data stays needed as long as this texture has owners. */
	@Override public boolean stillNeedsData(final Resource<? extends BufferedImage> resource)
	{
		// The argument is ignored, so any image passed in counts as still needed.
		return hasOwners();
	}
	@Override public TextureDescriptor getDescriptor(){return TextureDescriptor.create(getResImage().getDescriptor());}
	@Override public Resource.BackingDataType getBackingType(){return getResImage().getBackingType();}
}
