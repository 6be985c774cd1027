package util.images;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import resource.ImageResource;
import tuples.Points;
import util.logging.Rvlog;

/** Image helpers: loading and saving, conversions between pixel types, resizing, colours. */
public final class RvUtilImage
{
	private RvUtilImage() {}

	/** A channel of an ARGB int. */
	public enum CHANNEL
	{
		BLUE(0), GREEN(8), RED(16), ALPHA(24);

		final int m_shift;

		CHANNEL(int shift) { m_shift = shift; }
	}

	private static volatile boolean s_crypto = false;

	/** Whether the project asks for protected image files (which this build writes as plain images). */
	public static void setCrypto(boolean b) { s_crypto = b; }

	// ------------------------------------------------------------------ pixels

	public static int getChannel(int argb, CHANNEL c) { return (argb >>> c.m_shift) & 0xFF; }

	public static int setChannel(int argb, CHANNEL c, int v) { return (argb & ~(0xFF << c.m_shift)) | ((v & 0xFF) << c.m_shift); }

	/** Same as {@link #setChannel} (v taken in 0..255 as it is). */
	public static int setChannelFast(int argb, CHANNEL c, int v) { return (argb & ~(0xFF << c.m_shift)) | (v << c.m_shift); }

	/** The ARGB int of the components (0..255, not checked). */
	public static int toARGBFast(int a, int r, int g, int b) { return (a << 24) | (r << 16) | (g << 8) | b; }

	/** The grey level (luma 0.299 R + 0.587 G + 0.114 B) of an RGB int. */
	public static int rgbToGrey(int rgb) { return rgbToGrey((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF); }

	public static int rgbToGrey(int r, int g, int b) { return (int) Math.round(0.299 * r + 0.587 * g + 0.114 * b); }

	/** rgb with each colour component looked up in lut (256 entries); alpha kept. */
	public static int getColorGammaCorrected(int rgb, int[] lut)
	{
		return (rgb & 0xFF000000) | (lut[(rgb >> 16) & 0xFF] << 16) | (lut[(rgb >> 8) & 0xFF] << 8) | lut[rgb & 0xFF];
	}

	/** A colour of the rainbow for v in [0, 1]: blue at 0, through cyan, green, yellow, to red at 1. */
	public static Color getRainbowColor(float v)
	{
		float t = Math.max(0f, Math.min(1f, Float.isNaN(v) ? 0f : v));
		return Color.getHSBColor((1f - t) * 2f / 3f, 1f, 1f);
	}

	// ------------------------------------------------------------------ new images

	/** A w x h ARGB image filled with argb. */
	public static BufferedImage createSolidImage(int argb, int w, int h)
	{
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				img.setRGB(x, y, argb);
		return img;
	}

	/** An image of the size and type of img, a copy of it when bCopy, else blank. */
	public static BufferedImage getSameSizeAndTypeImage(BufferedImage img, boolean bCopy)
	{
		return getSameSizedImage(img, bCopy, img.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : img.getType());
	}

	/** An image of the size of img and of the given type, with the pixels of img when bCopy. */
	public static BufferedImage getSameSizedImage(BufferedImage img, boolean bCopy, int type)
	{
		BufferedImage r = new BufferedImage(img.getWidth(), img.getHeight(), type == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : type);
		if (bCopy)
		{
			if (r.getType() == img.getType())
				img.copyData(r.getRaster());
			else
				drawInto(img, r);
		}
		return r;
	}

	private static BufferedImage drawInto(Image src, BufferedImage dst)
	{
		Graphics2D g = dst.createGraphics();
		g.drawImage(src, 0, 0, null);
		g.dispose();
		return dst;
	}

	/** An independent copy of img. */
	public static BufferedImage clone(BufferedImage img)
	{
		return img == null ? null : getSameSizeAndTypeImage(img, true);
	}

	/**
	 * Sets the channel c of the pixels of the equirectangular panorama img that the points of
	 * provider (in the station frame, Y up) fall on, and of those within brushRadius pixels of
	 * them, to the value of quality (in the newest depth-buffer format). The points are read by
	 * chunks of chunkSize. False when the provider cannot be read.
	 */
	public static boolean overwriteOneChannelGPU(BufferedImage img, util.indexation.IRvSpatialIndexingProvider provider, int chunkSize, CHANNEL c,
			resource.RvDepthBuffer.DepthBufferPointQuality quality, float brushRadius)
	{
		if (img == null || provider == null) return false;
		if (!provider.isLoaded())
		{
			if (!provider.canLoad() || !Boolean.TRUE.equals(provider.loadData().join())) return false;
		}
		resource.RvDepthBuffer.DepthBufferVersion[] versions = resource.RvDepthBuffer.DepthBufferVersion.values();
		int value = quality.getVal(versions[versions.length - 1]);
		int w = img.getWidth(), h = img.getHeight(), r = Math.max(0, Math.round(brushRadius));
		Points.Point2d sph = new Points.Point2d();
		Iterator<util.indexation.IRvSpatialIndexingRecord> it = provider.iterator(1);
		while (it.hasNext())
		{
			util.indexation.IRvSpatialIndexingRecord rec = it.next();
			// station frame (Y up) to the panorama's frame (Z up): (-x, z, y)
			util.geom.RvMatrixTransformation.getSphericalCoordinatesFast(-rec.getX(), rec.getZ(), rec.getY(), sph);
			int col = (int) Math.floor(sph.x / (2 * Math.PI) * w) % w;
			int row = (int) Math.floor((sph.y / Math.PI + 0.5) * h);
			for (int dy = -r; dy <= r; dy++)
				for (int dx = -r; dx <= r; dx++)
				{
					if (dx * dx + dy * dy > r * r) continue;
					int y = row + dy;
					if (y < 0 || y >= h) continue;
					int x = ((col + dx) % w + w) % w;
					img.setRGB(x, y, setChannel(img.getRGB(x, y), c, value));
				}
		}
		return true;
	}

	/** A copy of the part (x, y, w, h) of img, independent of it. */
	public static BufferedImage getSubimage(BufferedImage img, int x, int y, int w, int h)
	{
		BufferedImage sub = img.getSubimage(x, y, w, h);
		BufferedImage r = new BufferedImage(w, h, img.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : img.getType());
		return drawInto(sub, r);
	}

	// ------------------------------------------------------------------ conversions

	/** img as an image of the given type; img itself when it already is, unless bClone. */
	public static BufferedImage convertTo(BufferedImage img, int type, boolean bClone)
	{
		if (img == null) return null;
		if (img.getType() == type && !bClone) return img;
		return drawInto(img, new BufferedImage(img.getWidth(), img.getHeight(), type));
	}

	public static BufferedImage convertTo(BufferedImage img, int type) { return convertTo(img, type, false); }

	public static BufferedImage convertToARGB(BufferedImage img) { return convertTo(img, BufferedImage.TYPE_INT_ARGB, false); }

	public static BufferedImage convertToRGB(BufferedImage img) { return convertTo(img, BufferedImage.TYPE_INT_RGB, false); }

	/** Whether the OpenCL kernels take img as it is (ints of ARGB). */
	public static boolean isOpenCLFormat(BufferedImage img) { return img != null && img.getType() == BufferedImage.TYPE_INT_ARGB; }

	/**
	 * A grey image of an ARGB one. With bFromAlpha the grey is the alpha channel (where the
	 * photos keep their intensity), else the luma of the colour.
	 */
	public static BufferedImage convertARGBToGray(BufferedImage img, boolean bFromAlpha)
	{
		BufferedImage r = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++)
			{
				int c = img.getRGB(x, y);
				int g = bFromAlpha ? getChannel(c, CHANNEL.ALPHA) : rgbToGrey(c);
				r.getRaster().setSample(x, y, 0, g);
			}
		return r;
	}

	/** A grey image weighting alpha, red, green and blue (weights summing to 1 keep 0..255). */
	public static BufferedImage convertARGBToGray(BufferedImage img, double wa, double wr, double wg, double wb)
	{
		BufferedImage r = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++)
			{
				int c = img.getRGB(x, y);
				double g = wa * getChannel(c, CHANNEL.ALPHA) + wr * getChannel(c, CHANNEL.RED) + wg * getChannel(c, CHANNEL.GREEN)
						+ wb * getChannel(c, CHANNEL.BLUE);
				r.getRaster().setSample(x, y, 0, (int) Math.max(0, Math.min(255, Math.round(g))));
			}
		return r;
	}

	/**
	 * An ARGB image whose colour is rgb (grey when it is null) and whose alpha is the grey level
	 * of gray: the photo with its intensity. Null when gray is null.
	 */
	public static BufferedImage mergeColorAndGray(BufferedImage rgb, BufferedImage gray)
	{
		if (gray == null) return null;
		int w = gray.getWidth(), h = gray.getHeight();
		BufferedImage r = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
			{
				int g = rgbToGrey(gray.getRGB(x, y));
				int c = rgb != null && x < rgb.getWidth() && y < rgb.getHeight() ? rgb.getRGB(x, y) : (g << 16) | (g << 8) | g;
				r.setRGB(x, y, (c & 0x00FFFFFF) | (g << 24));
			}
		return r;
	}

	/** photo with the pixels of patch laid over it where the patch is not transparent (patch may be null). */
	public static BufferedImage flattenPhotos(BufferedImage photo, BufferedImage patch)
	{
		if (photo == null || patch == null) return photo;
		BufferedImage r = getSameSizeAndTypeImage(photo, true);
		int w = Math.min(photo.getWidth(), patch.getWidth()), h = Math.min(photo.getHeight(), patch.getHeight());
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
			{
				int p = patch.getRGB(x, y);
				if ((p >>> 24) != 0)
					r.setRGB(x, y, p);
			}
		return r;
	}

	/** Stretches in place the grey levels [range[0], range[1]] of img to [0, 255] (alpha kept). */
	public static void adjustIntensityBW(BufferedImage img, int[] range)
	{
		if (img == null || range == null || range.length < 2 || range[1] <= range[0]) return;
		double k = 255.0 / (range[1] - range[0]);
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++)
			{
				int c = img.getRGB(x, y);
				int g = (int) Math.max(0, Math.min(255, Math.round((rgbToGrey(c) - range[0]) * k)));
				img.setRGB(x, y, (c & 0xFF000000) | (g << 16) | (g << 8) | g);
			}
	}

	/** A panorama turned about its vertical axis: its columns shifted left by percent (0..1) of its width. */
	public static BufferedImage createRotatedImageAtPosition(BufferedImage img, double percent)
	{
		int w = img.getWidth(), h = img.getHeight();
		int shift = (int) Math.round(((percent % 1.0) + 1.0) % 1.0 * w) % w;
		BufferedImage r = getSameSizeAndTypeImage(img, false);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				r.setRGB(x, y, img.getRGB((x + shift) % w, y));
		return r;
	}

	// ------------------------------------------------------------------ resizing

	public static BufferedImage getResizedImage(BufferedImage img, int w, int h)
	{
		return getResizedImage(img, w, h, 0, img.getType(), false, 1);
	}

	/** img resized smoothly (bicubic). */
	public static BufferedImage getResizedImageSmooth(BufferedImage img, int w, int h)
	{
		return getResizedImage(img, w, h, 0, img.getType(), false, 2);
	}

	/**
	 * img resized to w x h inside a border of margin pixels, into an image of the given type;
	 * orderInterp 0 nearest, 1 bilinear, 2 bicubic; with bKeepRatio the picture keeps its
	 * proportions (centred).
	 */
	public static BufferedImage getResizedImage(BufferedImage img, int w, int h, int margin, int type, boolean bKeepRatio, int orderInterp)
	{
		BufferedImage r = new BufferedImage(w, h, type == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : type);
		Graphics2D g = r.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, orderInterp <= 0 ? RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR
				: orderInterp == 1 ? RenderingHints.VALUE_INTERPOLATION_BILINEAR : RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		int dw = w - 2 * margin, dh = h - 2 * margin, dx = margin, dy = margin;
		if (bKeepRatio)
		{
			double s = Math.min(dw / (double) img.getWidth(), dh / (double) img.getHeight());
			int nw = (int) Math.round(img.getWidth() * s), nh = (int) Math.round(img.getHeight() * s);
			dx += (dw - nw) / 2;
			dy += (dh - nh) / 2;
			dw = nw;
			dh = nh;
		}
		g.drawImage(img, dx, dy, dw, dh, null);
		g.dispose();
		return r;
	}

	/** img resized with Image.getScaledInstance and the given hints (Image.SCALE_*). */
	public static BufferedImage getResizedImage_FB(BufferedImage img, int w, int h, int hints)
	{
		int type = img.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : img.getType();
		return drawInto(img.getScaledInstance(w, h, hints), new BufferedImage(w, h, type));
	}

	/** img scaled down, proportions kept, to fit in max; img itself when it already fits. */
	public static BufferedImage getImageConstrainedSize(BufferedImage img, Dimension max)
	{
		double s = Math.min(max.width / (double) img.getWidth(), max.height / (double) img.getHeight());
		if (s >= 1) return img;
		return getResizedImageSmooth(img, Math.max(1, (int) (img.getWidth() * s)), Math.max(1, (int) (img.getHeight() * s)));
	}

	// ------------------------------------------------------------------ sizes

	/** The size of the image file, read from its header (0 x 0 when it cannot be read). */
	public static Dimension getImageSize(File f)
	{
		Points.Point3i d = getImageSizeDepth(f);
		return new Dimension(d.x, d.y);
	}

	/** Width, height and bits per pixel of the image file, from its header (zeros when unreadable). */
	public static Points.Point3i getImageSizeDepth(File f)
	{
		try (ImageInputStream iis = ImageIO.createImageInputStream(f))
		{
			return sizeDepth(iis);
		}
		catch (IOException | RuntimeException e)
		{
			return new Points.Point3i();
		}
	}

	public static Dimension getImageSize(InputStream in, ImageFileExt ext)
	{
		try (ImageInputStream iis = ImageIO.createImageInputStream(in))
		{
			Points.Point3i d = sizeDepth(iis);
			return new Dimension(d.x, d.y);
		}
		catch (IOException | RuntimeException e)
		{
			return new Dimension();
		}
	}

	private static Points.Point3i sizeDepth(ImageInputStream iis) throws IOException
	{
		if (iis == null) return new Points.Point3i();
		Iterator<ImageReader> it = ImageIO.getImageReaders(iis);
		if (!it.hasNext()) return new Points.Point3i();
		ImageReader r = it.next();
		try
		{
			r.setInput(iis);
			int bits = r.getImageTypes(0).hasNext() ? r.getImageTypes(0).next().getColorModel().getPixelSize() : 0;
			return new Points.Point3i(r.getWidth(0), r.getHeight(0), bits);
		}
		finally
		{
			r.dispose();
		}
	}

	/** Whether the image file is an equirectangular panorama (twice as wide as high). */
	public static boolean isImageEquirect(File f)
	{
		Dimension d = getImageSize(f);
		return d.height > 0 && d.width == 2 * d.height;
	}

	// ------------------------------------------------------------------ loading

	public static BufferedImage load(String path) { return load(new File(path)); }

	/** The image of the file; null when it cannot be read. */
	public static BufferedImage load(File f)
	{
		if (f == null || !f.isFile() || ImageFileExt.find(f).isCrypted()) return null;
		try
		{
			return ImageIO.read(f);
		}
		catch (IOException e)
		{
			Rvlog.logger.error("cannot read image " + f + " : " + e);
			return null;
		}
	}

	public static BufferedImage load(InputStream in)
	{
		try
		{
			return ImageIO.read(in);
		}
		catch (IOException e)
		{
			Rvlog.logger.error("cannot read image : " + e);
			return null;
		}
	}

	/**
	 * The image of the stream, converted as mode asks; null when the format is one this build
	 * cannot read (protected images) or the stream is not an image. bLarge is a hint that the
	 * image is big (read the same way here).
	 */
	public static BufferedImage load(InputStream in, ImageFileExt ext, ImageResource.AcceptedMode mode, boolean bLarge)
	{
		if (ext != null && ext.isCrypted()) return null;
		BufferedImage img = load(in);
		if (img == null || mode == null) return img;
		return mode.accepts(img.getType()) ? img : mode.convert(img);
	}

	// ------------------------------------------------------------------ saving

	public static String extJPG() { return ImageFileExt.JPG.getDotExt(); }

	public static boolean saveImage(BufferedImage img, String path, ImageFileExt ext) { return saveImage(img, new File(path), ext); }

	public static boolean saveImage(BufferedImage img, Path path, ImageFileExt ext) { return saveImage(img, path.toFile(), ext); }

	/** Saves in the format of the file's extension (PNG when it has none the program writes). */
	public static boolean saveImage(BufferedImage img, File f) { return saveImage(img, f, ImageFileExt.find(f)); }

	/** Saves img in the format ext (JPEG drops alpha); false when it cannot. */
	public static boolean saveImage(BufferedImage img, File f, ImageFileExt ext)
	{
		if (img == null || f == null) return false;
		String fmt = ext == null || ext.getImageIOFormat() == null ? "png" : ext.getImageIOFormat();
		BufferedImage out = img;
		if (fmt.equals("jpg") && (img.getColorModel().hasAlpha() || img.getType() == BufferedImage.TYPE_CUSTOM))
			out = convertTo(img, BufferedImage.TYPE_INT_RGB, true);
		try
		{
			if (f.getAbsoluteFile().getParentFile() != null) Files.createDirectories(f.getAbsoluteFile().getParentFile().toPath());
			return ImageIO.write(out, fmt, f);
		}
		catch (IOException e)
		{
			Rvlog.logger.error("cannot write image " + f + " : " + e);
			return false;
		}
	}

	/** Same as {@link #saveImage(BufferedImage, File, ImageFileExt)} (img may be any Image). */
	public static boolean saveFast(Image img, ImageFileExt ext, File f)
	{
		if (img == null) return false;
		BufferedImage b = img instanceof BufferedImage ? (BufferedImage) img
				: drawInto(img, new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_ARGB));
		return saveImage(b, f, ext);
	}

	/**
	 * Saves the pixels buf (w x h ints, nbChannels 1: grey levels, else ARGB) as dir/name.png;
	 * with bNormalize, grey levels are stretched from their min and max to 0..255.
	 */
	public static boolean saveImageBuffer(int[] buf, int nbChannels, int w, int h, Path dir, String name, boolean bNormalize)
	{
		BufferedImage img = new BufferedImage(w, h, nbChannels == 1 ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_ARGB);
		int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
		if (bNormalize && nbChannels == 1)
			for (int v : buf) { min = Math.min(min, v); max = Math.max(max, v); }
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
			{
				int v = buf[y * w + x];
				if (nbChannels == 1)
				{
					int g = bNormalize && max > min ? (int) ((v - min) * 255L / (max - min)) : Math.max(0, Math.min(255, v));
					img.getRaster().setSample(x, y, 0, g);
				}
				else
					img.setRGB(x, y, v);
			}
		return saveImage(img, dir.resolve(name + ImageFileExt.PNG.getDotExt()).toFile(), ImageFileExt.PNG);
	}

	/**
	 * Saves the reduced copy of a panorama (at most 1024 pixels wide) beside the full images, as
	 * directory/prefix_Z&lt;index&gt;.jpg (no index when it is 0).
	 */
	public static boolean createPanoramicImage_Z(BufferedImage img, Path directory, String prefix, int index)
	{
		if (img == null) return false;
		int w = Math.min(1024, img.getWidth());
		int h = Math.max(1, (int) Math.round(img.getHeight() * (w / (double) img.getWidth())));
		BufferedImage z = getResizedImageSmooth(img, w, h);
		return saveImage(z, directory.resolve(prefix + "_Z" + (index == 0 ? "" : Integer.toString(index)) + extJPG()).toFile(), ImageFileExt.JPG);
	}

	/** The file name that the protected version of an image would have (its extension made .myj). */
	public static String getObfuscatedImFileName(String name)
	{
		return org.apache.commons.io.FilenameUtils.removeExtension(name) + ImageFileExt.MYJ.getDotExt();
	}

	/** In debug runs, writes img to the temporary folder under the given title (logged). */
	public static void debugImg(BufferedImage img, String title)
	{
		if (img == null || !util.RvDebug.isDebugOrDev()) return;
		try
		{
			File f = File.createTempFile("debug_" + title.replaceAll("[^A-Za-z0-9]", "_") + "_", ".png");
			saveImage(img, f, ImageFileExt.PNG);
			Rvlog.logger.debug("debug image '" + title + "' : " + f);
		}
		catch (IOException e)
		{
			Rvlog.logger.debug("cannot write debug image : " + e);
		}
	}
}
