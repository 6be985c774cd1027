/*
 * Describes a texture by the image it is built from. Every factory ends in the protected
 * constructor, which builds the ImageDescriptor from a stream source, an accepted mode and an
 * optional rectangle. Equality rests on that image descriptor alone. The hash adds the class, so
 * it differs from the bare image descriptor's hash.
 */
package resource;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.Objects;

import org.jogamp.java3d.Texture;

import rv3D.NotNull;
import rv3D.Nullable;

public class TextureDescriptor extends Descriptor
{
	@NotNull final ImageDescriptor descImage;

	@Override public int hashCode(){return Objects.hash(descImage, TextureDescriptor.class);}
	@Override public String toString(){return "Texture of " + descImage.toString();}
	@Override public @NotNull Class<?> getType(){return Texture.class;}

	@NotNull static public TextureDescriptor create(final @NotNull ImageDescriptor desc)
	{
		// An image descriptor without a source cannot be rebuilt here, so a NullPointerException
		// with this message is thrown.
		final StreamDescriptor descSource = Objects.requireNonNull(desc.descSource, "Missing source descriptor of image.");
		return create(descSource, desc.mode, desc.rect);
	}
	static public TextureDescriptor create(final @NotNull BufferedImage image)
	{
		// Goes through the default manager so the in-memory image gets an image resource whose
		// descriptor can then be wrapped.
		final ImageResource resImg = ResourceManager.DEFAULT.getImage(ImageDescriptor.create(image));
		return create(resImg.getDescriptor());
	}
	@NotNull static public TextureDescriptor create(final @NotNull ISource source, final @NotNull Path pathImage)
	{
		return create(ImageDescriptor.create(source, pathImage));
	}
	@NotNull static public TextureDescriptor create(final @NotNull StreamDescriptor source, final @NotNull ImageResource.AcceptedMode mode, final @Nullable HashableRectangle rect)
	{
		return new TextureDescriptor(source, mode, rect);
	}
	@NotNull static public TextureDescriptor create(final @NotNull StreamDescriptor source, final @NotNull ImageResource.AcceptedMode mode)
	{
		return new TextureDescriptor(source, mode, null);
	}
	@NotNull static public TextureDescriptor create(final @NotNull ISource source, final @NotNull Path pathImage, final @Nullable HashableRectangle rect)
	{
		// This overload fixes the mode to AcceptedMode.ANY while passing the caller's rectangle
		// through.
		return create(ImageDescriptor.create(source, pathImage, ImageResource.AcceptedMode.ANY, rect));
	}
	protected TextureDescriptor(final @NotNull StreamDescriptor source, final @NotNull ImageResource.AcceptedMode mode, final @Nullable HashableRectangle rect)
	{
		descImage = ImageDescriptor.create(source, mode, rect);
	}

	@Override public boolean equals(final Object obj)
	{
		if (obj instanceof TextureDescriptor)
		{
			final TextureDescriptor texture = (TextureDescriptor) obj;
			return descImage.equals(texture.descImage);
		}
		return false;
	}
}
