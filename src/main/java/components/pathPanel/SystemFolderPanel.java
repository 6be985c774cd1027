package components.pathPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A labelled path field with a browse button. A path given relative is taken from the application
 * folder (or the project folder when the application one is not used); each change is checked and
 * told to the listener.
 */
public class SystemFolderPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final FolderPanelListener m_listener;
	private final String m_applicationPath;
	private final String m_projectPath;
	private final String m_chooserTitle;
	private final boolean m_bFileSelection;
	private final JLabel m_title = new JLabel();
	private final JTextField m_field = new JTextField();
	private final JLabel m_state = new JLabel();
	private boolean m_bAddProjectNameToApplicationPath;
	private boolean m_bSilent = false;

	/**
	 * @param bRelativeToApplication relative paths are taken from the application folder
	 * @param bAddProjectName the project name is added to the application folder
	 * @param bFileSelection a file is chosen, not a folder
	 */
	public SystemFolderPanel(FolderPanelListener listener, String applicationPath, String projectPath, String title,
			String initialPath, String chooserTitle, boolean bRelativeToApplication, boolean bAddProjectName,
			boolean bFileSelection) {
		super(new BorderLayout(4, 0));
		m_listener = listener;
		m_applicationPath = bRelativeToApplication ? applicationPath : null;
		m_projectPath = projectPath;
		m_chooserTitle = chooserTitle;
		m_bFileSelection = bFileSelection;
		m_bAddProjectNameToApplicationPath = bAddProjectName;
		m_title.setText(title);
		add(m_title, BorderLayout.NORTH);
		add(m_field, BorderLayout.CENTER);
		JPanel east = new JPanel(new BorderLayout(2, 0));
		JButton browse = new JButton("...");
		browse.addActionListener(e -> browse());
		east.add(m_state, BorderLayout.WEST);
		east.add(browse, BorderLayout.EAST);
		add(east, BorderLayout.EAST);
		m_field.setText(initialPath == null ? "" : initialPath);
		m_field.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) { changed(); }

			@Override
			public void removeUpdate(DocumentEvent e) { changed(); }

			@Override
			public void changedUpdate(DocumentEvent e) { changed(); }
		});
		changed();
	}

	private void changed() {
		if (!m_bFileSelection) {
			String text = m_field.getText().trim();
			Path resolved = text.isEmpty() ? null : get_selectedPath();
			isFolderExists(new JTextField(resolved == null ? text : resolved.toString()), m_state, "", "", false,
					false);
		}
		if (!m_bSilent && m_listener != null)
			m_listener.fieldsModified(new FolderPanelEvent(this));
	}

	private void browse() {
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle(m_chooserTitle);
		chooser.setFileSelectionMode(m_bFileSelection ? JFileChooser.FILES_ONLY : JFileChooser.DIRECTORIES_ONLY);
		Path current = get_selectedPath();
		if (current != null)
			chooser.setSelectedFile(current.toFile());
		if (chooser.showDialog(this, null) == JFileChooser.APPROVE_OPTION)
			set_selectedPath(chooser.getSelectedFile().toPath());
	}

	public void set_title(String title) { m_title.setText(title); }

	public void set_addProjectNametoApplicationPath(boolean val) { m_bAddProjectNameToApplicationPath = val; }

	/** the chosen path, made absolute from the base folder when given relative; null when not a path */
	public Path get_selectedPath() {
		String text = m_field.getText().trim();
		try {
			Path p = Paths.get(text);
			if (p.isAbsolute())
				return p;
			Path base = baseFolder();
			return base != null ? base.resolve(p) : p.toAbsolutePath();
		} catch (InvalidPathException e) {
			return null;
		}
	}

	private Path baseFolder() {
		if (m_applicationPath != null) {
			Path app = Paths.get(m_applicationPath);
			if (m_bAddProjectNameToApplicationPath && m_projectPath != null)
				app = app.resolve(Paths.get(m_projectPath).getFileName());
			return app;
		}
		return m_projectPath != null ? Paths.get(m_projectPath) : null;
	}

	public void set_selectedPath(Path path) {
		set_selectedPathAsString(path == null ? "" : path.toString());
	}

	/** Sets the field; the listener is told once. */
	public void set_selectedPathAsString(String path) {
		m_bSilent = true;
		try {
			m_field.setText(path == null ? "" : path);
		} finally {
			m_bSilent = false;
		}
		changed();
	}

	/**
	 * Checks the folder written in the field and shows the result on the label (green when it
	 * exists, orange when it does not yet, red when the text is not a path).
	 *
	 * @param bAllowEmpty an empty field is accepted (answered FALSE)
	 * @param bCreateIfMissing a missing folder is made
	 * @return TRUE when the folder exists, FALSE when it does not (yet), null when the field is
	 *         invalid
	 */
	public static Boolean isFolderExists(JTextField field, JLabel lblIcon, String tooltipOk, String tooltipKo,
			boolean bAllowEmpty, boolean bCreateIfMissing) {
		String text = field.getText() == null ? "" : field.getText().trim();
		Boolean res;
		if (text.isEmpty()) {
			res = bAllowEmpty ? Boolean.FALSE : null;
		} else {
			try {
				File f = Paths.get(text).toFile();
				if (!f.exists() && bCreateIfMissing)
					Files.createDirectories(f.toPath());
				res = f.isDirectory() ? Boolean.TRUE : (f.exists() ? null : Boolean.FALSE);
			} catch (Exception e) {
				res = null;
			}
		}
		if (lblIcon != null) {
			lblIcon.setText(res == null ? "\u2716" : res ? "\u2714" : "?");
			lblIcon.setForeground(res == null ? Color.RED : res ? new Color(0, 150, 0) : Color.ORANGE);
			lblIcon.setToolTipText(Boolean.TRUE.equals(res) ? tooltipOk : tooltipKo);
		}
		return res;
	}
}
