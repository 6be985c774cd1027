package util;

import java.awt.Component;
import java.io.File;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/** The program's Swing file chooser, with helpers for the usual choices. */
public class RvFileChooser extends JFileChooser
{
	private static final long serialVersionUID = 1L;

	public RvFileChooser() { super(); }

	/** Opens in dir (or in the folder of the file dir). */
	public RvFileChooser(File dir) { super(dir == null || dir.isDirectory() ? dir : dir.getParentFile()); }

	/** Asks for a folder (starting in start, which may be null); null when cancelled. */
	public static Path browseForFolder(String title, Path start, Component parent)
	{
		RvFileChooser c = new RvFileChooser(start == null ? null : start.toFile());
		c.setDialogTitle(title);
		c.setFileSelectionMode(DIRECTORIES_ONLY);
		c.setAcceptAllFileFilterUsed(false);
		return c.showOpenDialog(parent) == APPROVE_OPTION ? c.getSelectedFile().toPath() : null;
	}

	/**
	 * Asks for a file (bSave: to save, suggesting sFileName) in the folder of path, with the
	 * filters (the first one selected) and the selection mode (FILES_ONLY...). The chosen file
	 * gets the extension of the chosen filter when saving without one. Null when cancelled.
	 */
	public static Path browse(String title, Path path, String sFileName, Component parent, int mode, List<? extends FileFilter> filters,
			boolean bSave)
	{
		RvFileChooser c = new RvFileChooser(path == null ? null : path.toFile());
		c.setDialogTitle(title);
		c.setFileSelectionMode(mode);
		if (filters != null && !filters.isEmpty())
		{
			c.setAcceptAllFileFilterUsed(false);
			for (FileFilter f : filters)
				c.addChoosableFileFilter(f);
			c.setFileFilter(filters.get(0));
		}
		if (sFileName != null)
			c.setSelectedFile(new File(c.getCurrentDirectory(), sFileName));
		int r = bSave ? c.showSaveDialog(parent) : c.showOpenDialog(parent);
		if (r != APPROVE_OPTION || c.getSelectedFile() == null)
			return null;
		File f = c.getSelectedFile();
		if (bSave && c.getFileFilter() instanceof io.files.ExtensionFileFilter && f.getName().indexOf('.') < 0
				&& !((io.files.ExtensionFileFilter) c.getFileFilter()).getExtensions().isEmpty())
			f = ((io.files.ExtensionFileFilter) c.getFileFilter()).getExtensions().get(0).ensureAppend(f, false);
		return f.toPath();
	}
}
