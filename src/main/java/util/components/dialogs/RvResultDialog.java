/*
 * Shows a modal report window with a message above a read-only, scrolling copy of the content and
 * an OK button that disposes it. saveContentAsLog writes the same content, kept at construction,
 * to a time-stamped file and reports the path or null.
 */
package util.components.dialogs;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import util.RvTranslation;
import util.logging.Rvlog;

/**
 * Shows the report of an operation: a message and the lines of its content, which can also be
 * kept as a log file.
 */
public class RvResultDialog extends JDialog
{
	private static final long serialVersionUID = 1L;

	private final String m_sContent;

	public RvResultDialog(String title, String message, String content, Component parent)
	{
		// The owner is the window that holds parent, so the modal dialog blocks the whole
		// application and stays above it; a null parent gives a dialog with no owner.
		super(parent == null ? null : SwingUtilities.getWindowAncestor(parent), title, ModalityType.APPLICATION_MODAL);
		// Null content becomes empty, so the text area and saveContentAsLog can use it without
		// checks.
		m_sContent = content == null ? "" : content;
		final JTextArea area = new JTextArea(m_sContent, 20, 60);
		area.setEditable(false);
		final JButton ok = new JButton(RvTranslation.getString("RvResultDialog.ttc.ok"));
		ok.addActionListener(e -> dispose());
		final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new JLabel(message), BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(area), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// pack sizes the window from the 20-row, 60-column area before it is centred on parent.
		pack();
		setLocationRelativeTo(parent);
	}

	/**
	 * Writes the content to "logs/&lt;prefix&gt;_&lt;date&gt;.log" under the working folder.
	 * 
	 * @return the file written, or null on failure
	 */
	public Path saveContentAsLog(String prefix)
	{
		try
		{
			final Path dir = Path.of("logs");
			// createDirectories does nothing when the folder already exists, so repeated saves
			// work.
			Files.createDirectories(dir);
			// The name has second precision, e.g. a save at 14:05:09 ends in _140509.log; two
			// saves with one prefix in the same second write the same file, and Files.write
			// replaces it.
			final Path file = dir.resolve(prefix + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".log");
			Files.write(file, m_sContent.getBytes(StandardCharsets.UTF_8));
			return file;
		}
		catch (IOException e)
		{
			// A failure to create the folder or to write is logged and reported by null, not
			// thrown.
			Rvlog.logger.error(Rvlog.toString(e));
			return null;
		}
	}
}
