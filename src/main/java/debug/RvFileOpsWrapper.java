package debug;

import java.io.File;

import util.logging.Rvlog;

/**
 * The one place where station files are opened for rewriting, so that these file operations can
 * be traced (at debug level).
 */
public final class RvFileOpsWrapper
{
	private RvFileOpsWrapper() {}

	public static File GetFile(String path)
	{
		if (Rvlog.logger != null)
			Rvlog.logger.debug("file operation on " + path);
		return new File(path);
	}
}
