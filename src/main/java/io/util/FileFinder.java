package io.util;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

/**
 * File visitor for Files.walkFileTree that collects the paths of the regular files whose name
 * matches a glob pattern such as "*.msz" or "*.{msz,vsz}". The match ignores case.
 */
public class FileFinder extends SimpleFileVisitor<Path> {

	private final PathMatcher m_matcher;

	/** Absolute paths of the matching files, in the order they were visited. */
	public final List<String> filenamelist = new ArrayList<>();

	public FileFinder(String pattern) {
		m_matcher = FileSystems.getDefault().getPathMatcher("glob:" + pattern.toLowerCase());
	}

	@Override
	public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
		Path name = file.getFileName();
		if (attrs.isRegularFile() && name != null && m_matcher.matches(name.getFileSystem().getPath(name.toString().toLowerCase())))
			filenamelist.add(file.toAbsolutePath().toString());
		return FileVisitResult.CONTINUE;
	}

	/**
	 * An unreadable file or folder is skipped, the walk goes on.
	 */
	@Override
	public FileVisitResult visitFileFailed(Path file, IOException exc) {
		return FileVisitResult.CONTINUE;
	}
}
