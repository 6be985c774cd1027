package util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.stage.FileChooser.ExtensionFilter;

/** What the file choosers share: the kinds of choice, their result, their filters. */
public interface IFileChooser
{
	enum SelectMode { OPEN_ONE, OPEN_MULTIPLE, SAVE_ONE }

	/** The files the user chose; none when he cancelled. */
	class FileSelectionResult
	{
		private final List<File> m_files;

		public FileSelectionResult(List<File> files)
		{
			m_files = files == null ? new ArrayList<>() : new ArrayList<>(files);
		}

		/** Whether the user chose something. */
		public boolean isValid() { return !m_files.isEmpty(); }

		/** The (first) file chosen, null if none. */
		public File getFile() { return m_files.isEmpty() ? null : m_files.get(0); }

		public List<File> getFiles() { return Collections.unmodifiableList(m_files); }
	}

	/**
	 * A JavaFX filter named title for the extensions exts (without dot); "" stands for any file.
	 */
	static ExtensionFilter createFilterFX(RvTranslation title, List<String> exts)
	{
		List<String> patterns = new ArrayList<>();
		for (String e : exts)
			patterns.add(e == null || e.isEmpty() ? "*" : "*." + e);
		return new ExtensionFilter(title == null ? "" : title.toString(), patterns);
	}
}
