package app.project;

import app.RvInterface;
import io.util.RvUtilFormat;
import java.awt.BorderLayout;
import java.nio.file.Path;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import main.MySurveyAppState;
import properties.IRvPropertyProvider;
import properties.MySurveyPropertyComponent;
import rv3D.Nullable;
import util.RvTranslation;

/**
 * An import from a CSV file, shown as its properties (the file, the options, the log of what the
 * import will do) with a button that imports; on the command line the import runs at once and
 * its log is printed.
 */
public abstract class ImporterCSV implements RvInterface, IRvPropertyProvider
{
	protected @Nullable Path m_pathToCSV;
	protected String m_log = "";

	/** Imports; false (with the reason in the log) when it could not. */
	protected abstract boolean validate();

	/** The log says what the import will do with the settings as they are. */
	protected abstract void updateLog();

	/** The translation key of the window's title. */
	protected abstract String getTitleTranslateID();

	public @Nullable Path getPathToCSV() { return m_pathToCSV; }

	public boolean setPathToCSV(@Nullable Path path)
	{
		m_pathToCSV = path;
		updateLog();
		return true;
	}

	public String getLog() { return m_log; }

	public boolean setLog(String sMessage)
	{
		m_log = (sMessage == null) ? "" : sMessage;
		return true;
	}

	public boolean hasCSV() { return m_pathToCSV != null && m_pathToCSV.toFile().isFile(); }

	/** The file is there and is a CSV file. */
	public boolean canValidate() { return hasCSV() && RvUtilFormat.EXT_CSV.isFileExtension(m_pathToCSV); }

	@Override
	public void showAsGUI(JFrame parent)
	{
		JDialog dialog = new JDialog(parent, new RvTranslation(getTitleTranslateID()).toString(), false);
		MySurveyAppState as = MySurveyAppState.getCurrent();
		JPanel content = new JPanel(new BorderLayout());
		if (as != null) {
			MySurveyPropertyComponent props = new MySurveyPropertyComponent(as);
			props.updateFields(this);
			content.add(props, BorderLayout.CENTER);
		}
		JButton importButton = new JButton(new RvTranslation("Project.CSVImporter.import").toString());
		importButton.addActionListener(e -> {
			if (validate()) dialog.dispose();
		});
		content.add(importButton, BorderLayout.SOUTH);
		dialog.setContentPane(content);
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
		dialog.setVisible(true);
	}

	@Override
	public void showAsCLI()
	{
		updateLog();
		System.out.println(m_log);
		if (canValidate()) System.out.println(validate() ? "done" : m_log);
	}
}
