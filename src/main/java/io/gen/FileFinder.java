package io.gen;

/**
 * The same file finder under the name some callers import.
 */
public class FileFinder extends io.util.FileFinder {

	public FileFinder(String pattern) {
		super(pattern);
	}
}
