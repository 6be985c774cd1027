package converter.pano;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import notifications.IRvNotifProgress;

import pov.LocImageType;
import pov.RvLocator;
import pov.panoramic.RvPanoResourcePack;

import util.images.ImageFileExt;

/**
 * Makes a station from one panoramic (equirectangular, 2:1) image: the full image is the
 * high-resolution colour image of the station, a reduced copy its low-resolution one, the
 * longitude subdivisions follow the image width, and the station file is written.
 */
public class UltraHDImageConverter {

	/** Width of a tile of the high-resolution image. */
	public static final int TILE_WIDTH = 512;
	/** Width of the low-resolution image. */
	public static final int LOW_RES_WIDTH = 2048;

	/** Number of tiles around the horizon (a power of 2). */
	public int p_subdivLong = 1;

	private final RvLocator m_loc;
	private final File m_source;
	private Path m_locFile;

	public UltraHDImageConverter(RvLocator loc, File source) {
		m_loc = loc;
		m_source = source;
	}

	public Path getLocFile() {
		return m_locFile;
	}

	/** Largest power of 2 not above width / TILE_WIDTH, at least 1. */
	public static int subdivisions(int width) {
		return Math.max(1, Integer.highestOneBit(Math.max(1, width / TILE_WIDTH)));
	}

	public boolean convert(IRvNotifProgress notif) {
		BufferedImage img;
		try {
			img = ImageIO.read(m_source);
		} catch (IOException e) {
			img = null;
		}
		if (img == null) {
			notif.addError("Can't read the panoramic image " + m_source);
			return false;
		}
		if (img.getWidth() != 2 * img.getHeight())
			notif.addWarning("The panoramic image " + m_source.getName() + " is not twice as wide as high");
		RvPanoResourcePack pack = m_loc.getPackPano();
		if (pack == null) {
			notif.addError("Station " + m_loc.getName() + " has no panoramic resources");
			return false;
		}
		p_subdivLong = subdivisions(img.getWidth());
		m_locFile = m_loc.getPathLocFile() != null ? m_loc.getPathLocFile() : m_loc.getPathRootDir().resolve(m_loc.getName() + ".loc");
		m_loc.fromConverter(this);
		notif.setPercent(0.3f);
		if (pack.setResource(LocImageType.HIGH_RES_COLOR, img, ImageFileExt.JPG) == null) {
			notif.addError("Can't write the images of station " + m_loc.getName());
			return false;
		}
		notif.setPercent(0.7f);
		if (pack.setResource(LocImageType.Z_RES_COLOR, reduce(img, LOW_RES_WIDTH), ImageFileExt.JPG) == null) {
			notif.addError("Can't write the images of station " + m_loc.getName());
			return false;
		}
		notif.setPercent(0.9f);
		return m_loc.writeFile(false);
	}

	static BufferedImage reduce(BufferedImage img, int width) {
		if (img.getWidth() <= width)
			return img;
		int height = Math.max(1, img.getHeight() * width / img.getWidth());
		BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(img, 0, 0, width, height, null);
		g.dispose();
		return out;
	}
}
