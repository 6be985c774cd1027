package util.components;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import util.logging.Rvlog;

/**
 * Loads the icons of the program by name, scaled to a size, from the class path or the disk. An
 * icon that cannot be found comes back as one blank (transparent) placeholder of that size.
 */
public class RvIconHelper
{
	private static final Map<String, ImageIcon> s_cache = new ConcurrentHashMap<>();

	/**
	 * @param path folder of the icon, "" when name is already a whole path
	 * @param name icon file name, ".png" added when it has no extension
	 * @param size width and height in pixels
	 */
	public static ImageIcon setImageIcon(String path, String name, int size)
	{
		final String full = (path == null ? "" : path) + (name == null ? "" : name);
		final String key = full + "@" + size;
		final ImageIcon cached = s_cache.get(key);
		if (cached != null)
			return cached;
		// not made inside computeIfAbsent: the blank fallback writes the same map
		final BufferedImage img = load(full);
		final ImageIcon icon = img == null ? blank(size) : new ImageIcon(img.getScaledInstance(size, size, Image.SCALE_SMOOTH));
		final ImageIcon prev = s_cache.putIfAbsent(key, icon);
		return prev != null ? prev : icon;
	}

	/**
	 * The icon at this path (relative to the application resources) at this size.
	 */
	public static ImageIcon getScaledIconResourceInAPP(String iconPath, int size)
	{ return setImageIcon("", iconPath, size); }

	/**
	 * The blank placeholder given for missing art.
	 */
	public static ImageIcon blank(int size)
	{
		final int s = Math.max(1, size);
		return s_cache.computeIfAbsent("<blank>@" + s, k -> new ImageIcon(new BufferedImage(s, s, BufferedImage.TYPE_INT_ARGB)));
	}

	static BufferedImage load(String full)
	{
		if (full == null || full.isEmpty())
			return null;
		final String[] candidates = full.matches(".*\\.[A-Za-z]{3,4}$") ? new String[] { full } : new String[] { full + ".png", full };
		for (String c : candidates)
		{
			try
			{
				final String res = c.startsWith("/") ? c.substring(1) : c;
				final URL url = RvIconHelper.class.getClassLoader().getResource(res);
				if (url != null)
					try (InputStream in = url.openStream())
					{
						final BufferedImage img = ImageIO.read(in);
						if (img != null)
							return img;
					}
				final File f = new File(c);
				if (f.isFile())
				{
					final BufferedImage img = ImageIO.read(f);
					if (img != null)
						return img;
				}
			}
			catch (Exception e)
			{
				Rvlog.logger.debug("cannot read icon " + c + ": " + e.getMessage());
			}
		}
		return null;
	}

	/**
	 * The icon with a badge drawn for each state named in the key, "VALUE+STATE+STATE...":
	 * DEMOLISHED, CLASHED, ISOLATED, EXCLUDED, LOCKED.
	 */
	public static ImageIcon createCompositeIcon(ImageIcon icon, String key)
	{
		if (icon == null)
			return null;
		final int w = Math.max(1, icon.getIconWidth()), h = Math.max(1, icon.getIconHeight());
		final BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		final Graphics2D g = img.createGraphics();
		g.drawImage(icon.getImage(), 0, 0, w, h, null);
		g.dispose();
		return new ImageIcon(createCompositeImage(key, img));
	}

	/**
	 * A copy of the image with the badges of the states named in the key (see
	 * {@link #createCompositeIcon}).
	 */
	public static BufferedImage createCompositeImage(String key, BufferedImage image)
	{
		final int w = image.getWidth(), h = image.getHeight();
		final BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		final Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.drawImage(image, 0, 0, null);
		final int b = Math.max(3, Math.min(w, h) / 2);
		final String k = key == null ? "" : "+" + key + "+";
		if (k.contains("+DEMOLISHED+"))
		{
			g.setColor(Color.RED);
			g.setStroke(new java.awt.BasicStroke(Math.max(1f, b / 4f)));
			g.drawLine(0, 0, w - 1, h - 1);
			g.drawLine(w - 1, 0, 0, h - 1);
		}
		if (k.contains("+CLASHED+"))
		{
			g.setColor(Color.ORANGE);
			g.fillPolygon(new int[] { 0, b, 0 }, new int[] { 0, 0, b }, 3);
		}
		if (k.contains("+ISOLATED+"))
		{
			g.setColor(new Color(0, 170, 0));
			g.fillOval(w - b, 0, b, b);
		}
		if (k.contains("+EXCLUDED+"))
		{
			g.setColor(Color.DARK_GRAY);
			g.fillOval(0, h - b, b, b);
		}
		if (k.contains("+LOCKED+"))
		{
			g.setColor(Color.GRAY);
			g.fillRect(w - b, h - b * 2 / 3, b, b * 2 / 3);
			g.setColor(Color.BLACK);
			g.drawArc(w - b + b / 4, h - b, b / 2, b * 2 / 3, 0, 180);
		}
		g.dispose();
		return out;
	}
}
