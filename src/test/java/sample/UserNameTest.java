/*
 * Points user.home at an empty temporary folder, so the start shows the first-launch window. The
 * test types a name into its field named userName through the callback that StartTest.start runs
 * for the windows of the start. It then checks that the current configuration holds that name as
 * both user and share name, and that the project's database folder was made under USERDATA with
 * that name.
 */
package sample;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import main.MySurveyAppState;
import util.config.RvConfiguration;

/**
 * The name a user gives in the first-launch window is the program's user: the project's data go to
 * his own folder (USERDATA/name, so two users can open one project) and his shares carry his name.
 */
class UserNameTest
{
	@TempDir
	Path dir;

	@Test
	void theNameGivenAtTheFirstLaunchIsTheUserOfTheProject() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		// No configuration is saved under the new home, so the start behaves as a first launch;
		// the property is not restored afterwards.
		System.setProperty("user.home", dir.resolve("home").toString());
		Path folder = SampleProject.write(dir.resolve("sample"));
		AtomicBoolean done = new AtomicBoolean();
		MySurveyAppState as = StartTest.start(done, w -> {
			// A window without the field, where findNamed returns null, is left as it is.
			JTextField name = findNamed((Container) w, "userName");
			if (name != null) name.setText("Alice");
		}, "project=" + folder);
		done.set(true);
		assertNotNull(as, "the start did not finish");

		assertEquals("Alice", RvConfiguration.getcurrent().get_USER_NAME());
		assertTrue(Files.isDirectory(folder.resolve("USERDATA").resolve("Alice").resolve("DB")), "the project's database in Alice's folder");
		assertEquals("Alice", RvConfiguration.getcurrent().get_SHAREASUSER(), "her shares' name");
		SwingUtilities.invokeAndWait(as.getCore().getFrame()::dispose);
	}

	/**
	 * Depth-first search of c's descendants for the first JTextField whose component name equals
	 * name, or null if there is none.
	 */
	static JTextField findNamed(Container c, String name)
	{
		for (java.awt.Component k : c.getComponents()) {
			if (k instanceof JTextField t && name.equals(t.getName())) return t;
			if (k instanceof Container kc) {
				JTextField t = findNamed(kc, name);
				if (t != null) return t;
			}
		}
		return null;
	}
}
