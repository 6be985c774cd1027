package resource;

import java.nio.file.Path;

import util.gen.RvUtil;
import util.logging.Rvlog;

/**
 *  Provides resources.
 *  For the most part, filenames will be stored as relative path name,
 *  under folders defined with a {@link StreamResource.Source} enum.
 */
public class FileResourceProvider implements ISource<Path>
{
	/** Root of the path location for the resources.*/
	final Path 			m_root;
	/** Kind of resources we get. */
	private final StreamResource.Source m_kind;
	
	public FileResourceProvider(StreamResource.Source origin, Path pathRoot) {
		this.m_kind = origin;
		this.m_root = pathRoot;
	}
	
	@Override
	public StreamResource obtain(ResourceManager manager, StreamDescriptor<Path> source, Object... params) {
		Path relativePath = source.getKey();
		return obtain(manager, relativePath, params);
	}
	
	@Override
	public StreamResource obtain(ResourceManager manager, Path relativePath, Object... params) {
		// Extra params are ignored here, with only a warning.
		if(!RvUtil.isNullOrEmpty(params)) {Rvlog.logger.warn("unused params while getting file (%s|%s) : %s", m_kind, relativePath, params);}
		// For example, root "/data" and "img/a.png" give "/data/img/a.png". An absolute relative
		// path is returned unchanged by resolve. The descriptor keeps the relative path, so
		// identity does not depend on the root.
		return new FileResource(m_root.resolve(relativePath), m_kind, relativePath, manager);
	}
}
