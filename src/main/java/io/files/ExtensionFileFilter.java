/*
 * Folders always pass accept so the chooser can still navigate into them; a file passes at the
 * first extension that matches it, and the description is the label the chooser lists for this
 * filter.
 */
package io.files;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.swing.filechooser.FileFilter;

import util.images.IRvFileExt;

/**
 * Swing file filter that accepts folders and the files with one of the given extensions.
 */
public class ExtensionFileFilter extends FileFilter {

	private final String m_description;
	private final List<IRvFileExt> m_exts;

	public ExtensionFileFilter(String description, IRvFileExt... exts) {
		m_description = description;
		// Arrays.asList wraps the given array in a fixed-size list, so callers of getExtensions
		// can't add or remove extensions.
		m_exts = Arrays.asList(exts);
	}

	public List<IRvFileExt> getExtensions() {
		return m_exts;
	}

	@Override
	public boolean accept(File f) {
		if (f.isDirectory())
			return true;
		for (IRvFileExt ext : m_exts) {
			if (ext.isFileExtension(f))
				return true;
		}
		return false;
	}

	@Override
	public String getDescription() {
		return m_description;
	}
}
