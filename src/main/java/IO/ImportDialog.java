package IO;

import app.appstate.RvAppState;

import io.project.IRvProject;

import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.stage.FileChooser.ExtensionFilter;

import javax.swing.JDialog;

import rv3D.Nullable;

import system.MySurveyConfiguration;

import util.IFileChooser;
import util.RvTranslation;
import util.browser.JFXFileChooser;

/**
 * Base of the import dialogs: asks for the files to import through the file chooser, starting in
 * the folder and with the filter used last, and keeps the files chosen.
 */
public abstract class ImportDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	protected final RvAppState m_appState;

	private final List<File> m_files = new ArrayList<>();

	protected ImportDialog(Window parent, RvAppState appState) {
		super(parent);
		m_appState = appState;
	}

	/** The files chosen last; empty before a choice. */
	public List<File> getFiles() {
		return m_files;
	}

	public abstract List<ExtensionFilter> getFilters();

	public abstract IFileChooser.SelectMode getOpenMode();

	/** Folder the chooser opens in. */
	@Nullable
	public abstract File getPersistentPath();

	protected abstract boolean setPersistentPath(File folder);

	/** Filter selected when the chooser opens. */
	@Nullable
	public abstract ExtensionFilter getPersistentFormat();

	protected abstract boolean setPersistentFormat(ExtensionFilter filter);

	protected RvTranslation getTitleTranslation() {
		return new RvTranslation("Dialog_Import.ttc.title");
	}

	/**
	 * Shows the chooser; false when it is cancelled. The folder of the chosen files is kept for
	 * the next time.
	 */
	public boolean chooseFiles() {
		List<ExtensionFilter> vFilters = getFilters();
		ExtensionFilter selected = getPersistentFormat();
		if (selected != null && (vFilters == null || !vFilters.contains(selected)))
			selected = null;
		IFileChooser.FileSelectionResult result = JFXFileChooser.showFileChooser(getOpenMode(), getPersistentPath(), null, vFilters, selected, getTitleTranslation());
		if (result == null || !result.isValid())
			return false;
		m_files.clear();
		m_files.addAll(result.getFiles());
		if (m_files.isEmpty())
			return false;
		File parent = m_files.get(0).getAbsoluteFile().getParentFile();
		if (parent != null)
			setPersistentPath(parent);
		return true;
	}

	/**
	 * Folder to open the chooser in: the one used last if it still exists, else the project's
	 * folder, else the user's home.
	 */
	public static File getDefaultChooseFolder(@Nullable File memorized, @Nullable MySurveyConfiguration config, @Nullable IRvProject project) {
		if (memorized != null && memorized.isDirectory())
			return memorized;
		if (project != null && project.getPath() != null && project.getPath().toFile().isDirectory())
			return project.getPath().toFile();
		return new File(System.getProperty("user.home"));
	}
}
