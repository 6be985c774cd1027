package components.pathPanel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The folder check of the preferences answers TRUE, FALSE (not there yet) or null (invalid). */
class SystemFolderPanelTest {

	@TempDir
	Path tmp;

	@Test
	void folderCheckHasThreeOutcomes() throws Exception {
		JLabel icon = new JLabel();
		assertEquals(Boolean.TRUE, SystemFolderPanel.isFolderExists(new JTextField(tmp.toString()), icon, "", "", false, false));
		assertEquals(Boolean.FALSE,
				SystemFolderPanel.isFolderExists(new JTextField(tmp.resolve("later").toString()), icon, "", "", false, false));
		// an empty field is invalid unless allowed
		assertNull(SystemFolderPanel.isFolderExists(new JTextField(""), icon, "", "", false, false));
		assertEquals(Boolean.FALSE, SystemFolderPanel.isFolderExists(new JTextField(""), icon, "", "", true, false));
		// a file is not a folder
		Path file = Files.createFile(tmp.resolve("f.txt"));
		assertNull(SystemFolderPanel.isFolderExists(new JTextField(file.toString()), icon, "", "", false, false));
		// a missing folder may be made
		Path made = tmp.resolve("made/sub");
		assertEquals(Boolean.TRUE, SystemFolderPanel.isFolderExists(new JTextField(made.toString()), icon, "", "", false, true));
		assertTrue(Files.isDirectory(made));
	}
}
