package util;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

import io.project.IRvProject;
import util.config.RvConfiguration;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

/**
 * A link kept as written: a file path or a URI (web address, mail...). The hint tells which one
 * the text is meant to be (Path.class or URI.class); without one, texts with a scheme of more
 * than one letter ("https:", "mailto:") are URIs, all others paths. The text may hold
 * configuration variables (&lt;PROJECT_PATH&gt;...), solved by {@link #getFlat}.
 */
public class HyperPath
{
	private final String m_text;
	private Class<?> m_hint;

	/** The empty link. */
	public HyperPath() { this("", null); }

	public HyperPath(String text) { this(text, null); }

	public HyperPath(String text, Class<?> hint)
	{
		m_text = text == null ? "" : text.trim();
		m_hint = hint;
	}

	/** With bHintOnlyIfValid, the hint is kept only when the text is valid as that kind. */
	public HyperPath(String text, Class<?> hint, boolean bHintOnlyIfValid)
	{
		this(text, hint);
		if (bHintOnlyIfValid && hint != null && (hint == Path.class ? toPathOrNull(m_text) == null : toUriOrNull(m_text) == null))
			m_hint = null;
	}

	public HyperPath(Path p) { this(p == null ? "" : p.toString(), Path.class); }

	public HyperPath(File f) { this(f == null ? "" : f.getPath(), Path.class); }

	public HyperPath(HyperPath src) { this(src.m_text, src.m_hint); }

	public boolean isEmpty() { return m_text.isEmpty(); }

	public Class<?> getHint() { return m_hint; }

	public void setHint(Class<?> hint) { m_hint = hint; }

	private static boolean hasUriScheme(String s)
	{
		int i = s.indexOf(':');
		return i > 1 && s.substring(0, i).matches("[A-Za-z][A-Za-z0-9+.-]*");
	}

	/** Whether the link is a file path. */
	public boolean isPath()
	{
		if (isEmpty())
			return false;
		if (m_hint == Path.class)
			return true;
		if (m_hint == URI.class)
			return !hasUriScheme(m_text) || m_text.toLowerCase(Locale.ROOT).startsWith("file:");
		return !hasUriScheme(m_text) || m_text.toLowerCase(Locale.ROOT).startsWith("file:");
	}

	private static Path toPathOrNull(String s)
	{
		try
		{
			if (s.toLowerCase(Locale.ROOT).startsWith("file:"))
				return Paths.get(new URI(s));
			return Paths.get(s);
		}
		catch (URISyntaxException | IllegalArgumentException | java.nio.file.FileSystemNotFoundException e)
		{
			return null;
		}
	}

	private static URI toUriOrNull(String s)
	{
		try
		{
			return new URI(s);
		}
		catch (URISyntaxException e)
		{
			return null;
		}
	}

	/** The file path; null when the link is not one (or is empty). */
	public Path getPath() { return isPath() ? toPathOrNull(m_text) : null; }

	public File toFile()
	{
		Path p = getPath();
		return p == null ? null : p.toFile();
	}

	public boolean fileExists()
	{
		Path p = getPath();
		return p != null && Files.exists(p);
	}

	/** The link as a URI (file: for paths); null when it is not valid. */
	public URI getURI() { return getURI(true); }

	/** With bEncode, characters not allowed in URIs (spaces...) are encoded first; otherwise the text must be a valid URI. */
	public URI getURI(boolean bEncode)
	{
		if (isEmpty())
			return null;
		if (isPath())
		{
			Path p = getPath();
			return p == null ? null : p.toAbsolutePath().toUri();
		}
		return toURI(m_text, bEncode);
	}

	/** The link with its configuration and project variables solved. */
	public HyperPath getFlat(RvConfigurationManager cm, IRvProject project)
	{
		return new HyperPath(RvConfiguration.solveStringValueWithProjectVariables(cm, false, project, m_text), m_hint);
	}

	@Override
	public String toString() { return m_text; }

	@Override
	public boolean equals(Object o) { return o instanceof HyperPath && ((HyperPath) o).m_text.equals(m_text); }

	@Override
	public int hashCode() { return m_text.hashCode(); }

	// ------------------------------------------------------------------ static

	/** The URI of s; with bEncode, spaces and other illegal characters are encoded. Null when invalid. */
	public static URI toURI(String s, boolean bEncode)
	{
		if (s == null)
			return null;
		URI u = toUriOrNull(s);
		if (u != null || !bEncode)
			return u;
		int i = s.indexOf(':');
		try
		{
			if (i > 0)
			{
				String rest = s.substring(i + 1);
				int hash = rest.indexOf('#');
				return new URI(s.substring(0, i), hash < 0 ? rest : rest.substring(0, hash), hash < 0 ? null : rest.substring(hash + 1));
			}
			return new URI(null, s, null);
		}
		catch (URISyntaxException e)
		{
			return null;
		}
	}

	/** Whether the path is on a network share (a UNC path, \\server\share or //server/share). */
	public static boolean isNetworkViaNetUse(Path p)
	{
		if (p == null)
			return false;
		String s = p.toAbsolutePath().toString();
		return s.startsWith("\\\\") || s.startsWith("//");
	}

	/** Opens the link with the desktop (browser, file manager...); false when it cannot. */
	public static boolean open(HyperPath h)
	{
		if (h == null || h.isEmpty())
			return false;
		return h.isPath() ? open(h.getPath()) : open(h.getURI());
	}

	public static boolean open(Path p)
	{
		if (p == null)
			return false;
		return open(p.toFile());
	}

	public static boolean open(File f)
	{
		if (f == null || !f.exists() || !Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.OPEN))
			return false;
		try
		{
			Desktop.getDesktop().open(f);
			return true;
		}
		catch (IOException | RuntimeException e)
		{
			Rvlog.logger.error("cannot open " + f + " : " + e);
			return false;
		}
	}

	public static boolean open(URI u)
	{
		if (u == null || !Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
			return false;
		try
		{
			Desktop.getDesktop().browse(u);
			return true;
		}
		catch (IOException | RuntimeException e)
		{
			Rvlog.logger.error("cannot open " + u + " : " + e);
			return false;
		}
	}
}
