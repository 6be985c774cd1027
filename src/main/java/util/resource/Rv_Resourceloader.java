package util.resource;

import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.ImageIcon;

/**
 * Finds the program's resources (icons, images, texts) on the class path under
 * PROGRAMDATA/RESOURCES. A missing image is served as the blank placeholder
 * icons/undefined.png.
 */
public final class Rv_Resourceloader
{
	/** Some callers keep an instance; everything is static. */
	public Rv_Resourceloader() {}

	/** The folder of the resources, relative to the class path and to the installation. */
	public static final String RESOURCE_ROOT = "PROGRAMDATA/RESOURCES";

	private static final String UNDEFINED_ICON = "icons/undefined.png";

	public static Path getPathResDir() { return Paths.get(RESOURCE_ROOT); }

	/** The path (relative to the resource folder) of the blank placeholder image. */
	public static String getUndefinedIcon() { return UNDEFINED_ICON; }

	private static URL find(String relative)
	{
		if (relative == null)
			return null;
		String r = relative.replace('\\', '/');
		while (r.startsWith("/"))
			r = r.substring(1);
		if (r.startsWith(RESOURCE_ROOT + "/"))
			r = r.substring(RESOURCE_ROOT.length() + 1);
		return Rv_Resourceloader.class.getClassLoader().getResource(RESOURCE_ROOT + "/" + r);
	}

	private static boolean isImage(String s)
	{
		String l = s.toLowerCase();
		return l.endsWith(".png") || l.endsWith(".gif") || l.endsWith(".jpg") || l.endsWith(".jpeg") || l.endsWith(".bmp");
	}

	/**
	 * The URL of the resource at this path (relative to the resource folder). A missing image
	 * gives the placeholder; another missing resource gives null.
	 */
	public static URL getResource(String relative)
	{
		URL u = find(relative);
		if (u == null && relative != null && isImage(relative))
			u = find(UNDEFINED_ICON);
		return u;
	}

	public static URL getResource(Path relative) { return relative == null ? null : getResource(relative.toString()); }

	/** The small icon of the program's windows. */
	public static URL getmySurveyIconPath() { return getResource("icons/logo16x16.png"); }

	/** The logo of the program (its small form when bSmall). */
	public static ImageIcon getmySurveyLogoIcon(boolean bSmall)
	{
		return new ImageIcon(getResource(bSmall ? "icons/logo_small.png" : "icons/logo.png"));
	}
}
