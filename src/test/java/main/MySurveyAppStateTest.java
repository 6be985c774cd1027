/*
 * Exercises the application state against projects written in temporary folders. `openedFirst`
 * saves a project, its site structure and the user's file of its first opening. The tests then
 * reopen the project, or a copy of it, through `findOrAskForProject` and check which user folder
 * it gets. The last two tests check two choices that `processChangeInApplication` makes before
 * deleting items and before setting a station view.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.project.MySurveyProject;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import main.launch.MySurvey_ProjectLaunchFile;
import object.obj3d.points.RvPointItem;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import system.MySurveyConfiguration;
import system.MySurveyUser;
import system.UserHostconfig;
import util.orga.RvConfigurationManager;

/**
 * APP is static, so all tests share one application state. Settings changed by one test remain
 * visible to later tests.
 */
class MySurveyAppStateTest
{
	/** The program's one application state. */
	static final MySurveyAppState APP = new MySurveyAppState();

	/**
	 * A new temporary folder is created for each test.
	 */
	@TempDir
	Path dir;

	/** Writes a project in the folder and the user's file of its first opening; returns its configuration. */
	private static UserHostconfig openedFirst(Path folder) throws Exception
	{
		// Creates the DATA folder inside the project folder before the project is constructed.
		Files.createDirectories(folder.resolve("DATA"));
		MySurveyProject project = new MySurveyProject("Sample", folder);
		project.saveLaunchFile();
		// The site structure gets a root node "SITE" and one new level, and is saved before the
		// user configuration is built.
		RvSiteStructure ss = new RvSiteStructure(project);
		ss.setRoot(new RvSiteStructureNode(ss, "SITE", null));
		ss.getRoot().addNewNodeLevel(false);
		ss.save();
		MySurveyConfiguration config = new MySurveyConfiguration();
		// the first opening keeps the user's folders for the project in the user's file
		MySurveyUser user = config.getUser();
		// Builds the host configuration for this project and adds it to the user, whose file is
		// written below. Its user folder is created first.
		UserHostconfig first = UserHostconfig.create(project, config);
		user.addHostConfig(first);
		Files.createDirectories(first.getUserPath());
		Files.createDirectories(config.get_OS_USER_APPLICATION_DATAPATH());
		// Writes the user's XML to the launch-file path named for this project inside the
		// application data folder.
		user.writeMySurveyUserXML(MySurvey_ProjectLaunchFile.get_XML_File(config.get_OS_USER_APPLICATION_DATAPATH(),
				user.get_User_ProjectLaunchFileName(project)));
		return first;
	}

	@Test
	void aProjectReopenedByItsUserKeepsTheUserFolderOfItsFirstOpening() throws Exception
	{
		// Points user.home into the temporary folder before any configuration is built in this
		// test.
		System.setProperty("user.home", dir.resolve("home").toString());
		Path folder = dir.resolve("sample");
		UserHostconfig first = openedFirst(folder);

		MySurveyConfiguration again = new MySurveyConfiguration();
		// Passes the project folder under the "project" key, the same key `parseArgs` uses for a
		// lone argument.
		MySurveyProject reopened = APP.findOrAskForProject(new HashMap<>(Map.of("project", folder.toString())),
				again, again.getUser());
		// A fresh configuration computes the same user folder that was stored at the first
		// opening.
		assertEquals(first.getUserPath(), again.get_COMPUTED_USER_PATH(reopened, false));
	}

	@Test
	void aCopiedProjectReopenedByNameAndIdGetsAUserFolderInItsNewFolder() throws Exception
	{
		System.setProperty("user.home", dir.resolve("home").toString());
		Path copy = dir.resolve("copy");
		openedFirst(dir.resolve("sample"));
		FileUtils.copyDirectory(dir.resolve("sample").toFile(), copy.toFile());

		MySurveyConfiguration again = new MySurveyConfiguration();
		// Sets the prompt option for a new project launch to "false" before the copy is looked up.
		again.set_PROMPT_FORNEWPROJECTLAUNCH("false");
		MySurveyProject reopened = APP.findOrAskForProject(new HashMap<>(Map.of("project", copy.toString())),
				again, again.getUser());
		// the folder the project's logs go to (IO.CreateLogFiles)
		Path userPath = again.getUser().getHostConfigForProject(again.get_HOSTCOMPUTER_NAME(), reopened).getUserPath();
		assertEquals(again.get_COMPUTED_USER_PATH(reopened, false), userPath);
		// The copy gets a user folder inside its own new folder, not the one recorded for the
		// original.
		assertTrue(userPath.startsWith(copy));
	}

	@Test
	void anItemIsDeletedWithoutAQuestionWhenTheUserTurnedTheConfirmationOff()
	{
		// A value of 0.0 turns the delete confirmation off, so deleting the single selected point
		// returns TRUE.
		APP.configurationManager().setConfigurationItem("CONFIRM BEFORE DELETE ITEM", 0.0);
		ArrayList<RvDEItem> selection = new ArrayList<>(List.of(new RvPointItem(null, null)));
		assertEquals(Boolean.TRUE, APP.processChangeInApplication(RvAppState.OperationType.BEFORE_DELETE_ITEMS, selection));
	}

	@Test
	void aStationViewIsSetOnlyIfTheApplicationAgrees()
	{
		// no station of an open project: refused
		assertEquals(Boolean.FALSE, APP.processChangeInApplication(RvAppState.OperationType.BEFORE_SET_POV_PANEL,
				new RvConfigurationManager()));
	}
}
