/*
 * Drives deletion through the Groups browser's contextual menus in a started program that answers
 * its questions Yes. One cylinder goes in the default group and others in a new group "Doomed".
 * The item's "Delete" entry empties the default group, and a folder with a file is made for each
 * of 150 more items in Doomed. "Delete the group" is then run while a group-structure listener
 * notes which folders still exist at the GROUPS_REMOVED event. The project is reloaded to check
 * that the deletions were stored.
 */
package app.group;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.project.RvProject;
import app.project.RvProjectManager;
import main.MySurveyAppState;
import object.obj3d.volumes.RvGenericCylinderItem;
import sample.SampleProject;
import sample.StartTest;
import tuples.Points.Point3d;
import util.RvTranslation;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvPopupMenu;
import view.pov.IRvMenuProvider;
import util.orga.LicenceVersion;
import util.orga.RvFunctionManager;

/**
 * In the started program, "Delete" of an item's row and "Delete the group" of a group's row in
 * the Groups browser, their question answered Yes, delete them: they are gone, also after the
 * project is opened again. The folders of the group's items in the project's data environment
 * are gone when the group's removal is announced.
 */
class DeleteFromMenusTest
{
	@TempDir
	Path dir;

	/** Runs the entry of the row's contextual menu. */
	static void choose(IRvMenuProvider row, MySurveyAppState as, String key) throws Exception
	{
		// Queued with invokeLater, so choose returns at once; the caller polls or waits on the
		// result. Every entry whose translated title matches the key's translation is run, and
		// separators are skipped.
		SwingUtilities.invokeLater(() -> {
			for (IRvMenuItem m : row.getContextualMenuItems(as.groupBrowser()))
				if (!(m instanceof RvPopupMenu.Separator) && RvTranslation.getString(key).equals(m.getTitleTranslated())) m.getActionWhenClicked().run();
		});
	}

	@Test
	void anItemAndAGroupAreDeletedFromTheirRowsMenus() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		RvFunctionManager.set_versiontype(LicenceVersion.DISTRIB);
		AtomicBoolean done = new AtomicBoolean();
		// The done flag stays false until the end of the test and is set just before the frame is
		// disposed.
		MySurveyAppState as = StartTest.startAnsweringYes(done, SampleProject.write(dir.resolve("sample")));
		assertNotNull(as, "the program did not start");
		RvProject project = (RvProject) RvProjectManager.getCurrent().getMainProject();
		RvGroupStructureNode[] group = new RvGroupStructureNode[1];
		List<RvDEItem> items = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			// The new group is made under the default group, with no parent of its own passed.
			group[0] = project.getGroupStructure().createGroupStructureNode("Doomed", 0, project.getDE().getDefaultGroup().id(), null);
			for (int i = 0; i < 2; i++) {
				RvGenericCylinderItem cylinder = new RvGenericCylinderItem(RvAppState.getCurrent(), project);
				cylinder.set_DUM(new Point3d(1 + i, 1, 0.5), new Point3d(1 + i, 1, 2.5), 0.2);
				// The first cylinder goes to the default group and the second to Doomed, so
				// deleting the first leaves the default group empty.
				cylinder.introduceToDE(i == 0 ? project.getDE().getDefaultGroup() : group[0].getItemGroup(), null);
				items.add(cylinder);
			}
		});
		RvDEItem item = items.get(0);
		choose(item, as, "ContextualMenuManager.ttc.delete");
		// Deletion runs on its own, so this polls every 250 ms, for at most 20 s, until the item
		// leaves the default group.
		for (long end = System.currentTimeMillis() + 20_000; project.getDE().getDefaultGroup().items().contains(item) && System.currentTimeMillis() < end;) Thread.sleep(250);
		assertEquals(List.of(), project.getDE().getDefaultGroup().items(), "the item deleted");
		// more items in the group, each with its folder (named by its id) in the data environment's folder
		List<Path> folders = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			for (int i = 0; i < 150; i++) {
				RvGenericCylinderItem cylinder = new RvGenericCylinderItem(RvAppState.getCurrent(), project);
				cylinder.set_DUM(new Point3d(1 + i, 2, 0.5), new Point3d(1 + i, 2, 2.5), 0.2);
				cylinder.introduceToDE(group[0].getItemGroup(), null);
				// Each folder is named by the item's id under the data environment's directory.
				folders.add(Path.of(project.getDE().DEDirectory(), String.valueOf(cylinder.id())));
			}
		});
		// A file is written into each folder so that it is not empty when the group is removed.
		for (Path folder : folders) Files.writeString(Files.createDirectories(folder).resolve("note.txt"), "attached");
		CountDownLatch announced = new CountDownLatch(1);
		List<Path> foldersLeftWhenAnnounced = new ArrayList<>();
		RvProjectManager.getCurrent().addGroupStructureListener(new RvGroupStructureAdapter() {
			@Override
			public void onEventGroup(RvGroupStructureEvent e)
			{
				// Only the first GROUPS_REMOVED counts; once the latch is at zero, later events
				// are ignored.
				if (e.type() != RvDEItemEvent.Type.GROUPS_REMOVED || announced.getCount() == 0) return;
				// Lists the folders still present at the moment of the announcement; the test
				// needs this list to be empty.
				for (Path folder : folders) if (Files.exists(folder)) foldersLeftWhenAnnounced.add(folder);
				announced.countDown();
			}
		});
		choose(group[0], as, "ContextualMenuManager.ttc.deleteGroup");
		// The group's removal may take up to 60 s to be announced.
		assertTrue(announced.await(60, TimeUnit.SECONDS), "the group's removal announced");
		assertEquals(List.of(), foldersLeftWhenAnnounced, "the items' folders deleted when the removal is announced");
		assertNull(project.getGroupStructure().getFirstGroupNodeByName("Doomed", true), "the group deleted");

		// The reload reads the project back, so the checks below see what was stored, not what was
		// in memory.
		SwingUtilities.invokeAndWait(() -> RvProjectManager.getCurrent().reloadProject(project, null, 0, true)); // as the Load entry of its menu runs it
		assertEquals(List.of(), project.getDE().getDefaultGroup().items(), "no item after reopening");
		assertNull(project.getGroupStructure().getFirstGroupNodeByName("Doomed", true), "no group after reopening");
		done.set(true);
		SwingUtilities.invokeAndWait(() -> as.getCore().getFrame().dispose());
	}
}
