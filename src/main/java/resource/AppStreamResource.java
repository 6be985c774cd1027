/*
 * Represents a resource packed with the application, either as an entry in the application jar or
 * as a file in a classes folder, addressed by a URL. The constructor checks once whether the entry
 * exists and stores that answer together with the file extension. obtainDataSync returns a
 * supplier that opens a fresh stream from the URL on each getRaw call. Two instances are equal
 * when their URLs match, and the descriptor pairs the app-package source with the relative path.
 */
package resource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.zip.ZipEntry;

import rv3D.NotNull;

import util.images.IRvFileExt;
import util.logging.Rvlog;

/** Used to return an {@link InputStream} from within the application jar.
 */
public class AppStreamResource extends StreamResource
{	
	private final URL m_url;
	private boolean m_exists;
	private final IRvFileExt m_extension;
	private Path m_pathRel;

	public AppStreamResource(@NotNull URL url, @NotNull Path pathRel, @NotNull ResourceManager manager)
	{
		super(manager);
		m_url = Objects.requireNonNull(url);
		m_pathRel = Objects.requireNonNull(pathRel);
		// Existence is computed only here. exists() returns this stored value and never checks
		// again.
		m_exists = doesEntryExist(m_url);

		m_extension = IRvFileExt.find(m_url.getFile());
	}

	/** Checks whether the URL points to an existing entry inside a jar file, or to an existing
	 *  file when the application runs from a classes folder. */
	private static boolean doesEntryExist(@NotNull URL url)
	{
		try {
			URLConnection conn = url.openConnection();
			if (conn instanceof JarURLConnection) {
				JarURLConnection connection = (JarURLConnection) conn;
				URL jarURL = connection.getJarFileURL();
				// If the jar URL cannot be turned into a file path, this throws, the general catch
				// logs it, and the method returns false.
				Paths.get(jarURL.toURI());
				String path = url.getPath();
				// For example, a URL path "file:/app.jar!/img/a.png" keeps "/img/a.png" after the
				// '!'. It is URI-decoded and loses its leading slashes, giving the jar entry name
				// "img/a.png".
				int index = path.indexOf('!');
				path = new URI(path.substring(index+1)).getPath();
				while(path.startsWith("/")) {
					path = path.substring(1);
				}
				ZipEntry entry = connection.getJarFile().getEntry(path);
				if(entry != null) {
					return true;
				} else {
					return false;
				}
			}
			// A file URL only counts when it names a regular file, so a directory gives false. Any
			// other protocol also ends in false.
			if ("file".equals(url.getProtocol())) {
				return Files.isRegularFile(Paths.get(url.toURI()));
			}
		} catch (URISyntaxException | IOException e) {
		} catch(Exception e) {
			Rvlog.logger.error(Rvlog.toString(e));
		}
		return false;
	}

	@Override
	protected IStreamSupplier obtainDataSync()
	{
		return new IStreamSupplier() {
			@Override public InputStream		getRaw()			{
				try {
					return m_url.openStream();
				} catch (IOException e) {
					Rvlog.logger.error("error in resource (in-app) : the app doesn't exist.");
					Rvlog.logger.error(Rvlog.toString(e));
					// Instead of throwing, a failed open gives an empty stream, so readers get
					// zero bytes.
					return new ByteArrayInputStream(new byte[0]);
				}
			}
			@Override public IRvFileExt			getExtension()		{return AppStreamResource.this.getExtension();}
		};
	}

	@Override
	protected <G> boolean equalsResource(Resource<G> other)
	{
		if(other instanceof AppStreamResource) {
			AppStreamResource resource = (AppStreamResource) other;
			// Only the URL is compared; the relative path plays no part in equality.
			return resource.m_url.equals(m_url);
		}
		return false;
	}

	@Override
	public IRvFileExt getExtension()	{return m_extension;}
	@Override
	public String getPathString()		{return m_url.toString();}
	@Override
	public long sizeInRAM(boolean selfOnly)		{
		// No data is held in memory, so the URL text length is the size reported.
		return m_url.toString().length();
	}

	@Override
	public String toString()
	{
		return "StreamResource " +
				super.toString() +
				" of " +
				m_url.toString();
	}
	@Override
	public boolean exists()
	{
		return m_exists;
	}

	@Override
	public BackingDataType getBackingType()	{return BackingDataType.IN_JAR_STREAM;}

	@Override
	public StreamDescriptor getDescriptor()	{return new StreamDescriptor<>(Source.APP_PACKAGE, m_pathRel);}
}
