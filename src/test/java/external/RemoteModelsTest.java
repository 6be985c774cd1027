/*
 * Starts the program in remote-controlled mode against a local host and drives it only through
 * host messages. A zip holding two copies of one cylinder model is loaded as models A and B. The
 * test then checks the imported-files group, hides A by its id, and selects and unselects A's
 * cylinder by its path. Each step waits for the program's answer before it inspects the active
 * project. The program started here stays shared by all the later steps.
 */
package external;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.appstate.RvSelectionManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import remotehost.RemoteHost;
import sample.SampleProject;
import sample.StartTest;
import util.RvSystemDef;
import util.orga.LicenceVersion;
import util.orga.RvFunctionManager;

/**
 * The remote-controlled mode's models: on a fresh connection (no tag pattern sent), the host's
 * loadmodels with a zip holding two MSZ models loads both into the imported-files group; an item
 * the host names by its path is selected by addselection and taken out of the selection by
 * removeselection.
 */
class RemoteModelsTest
{
	@TempDir
	Path dir;

	@Test
	void loadmodelsLoadsTheZipsModelsOnAFreshConnection() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		Path folder = SampleProject.write(dir.resolve("sample"));
		// Points the user's home at the temporary folder, so whatever the started program reads or
		// writes there belongs to this test alone.
		System.setProperty("user.home", dir.resolve("home").toString());
		Path zip = dir.resolve("models.zip");
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
			for (String name : new String[] { "a.msz", "b.msz" }) {
				out.putNextEntry(new ZipEntry(name));
				// Both entries are copies of the same cylinder model, so each loaded model brings
				// one cylinder.
				out.write(Files.readAllBytes(Path.of("src/main/resources/MODELES3D/Primitives/cylinder.msz")));
			}
		}
		// Sets the licence version type before the start, so the started program runs under it.
		RvFunctionManager.set_versiontype(LicenceVersion.DISTRIB);
		BlockingQueue<String> atHost = new LinkedBlockingQueue<>();
		try (RemoteHost host = new RemoteHost(0, atHost::add)) {
			AtomicBoolean done = new AtomicBoolean();
			// These arguments select the remote-controlled start and name the host's port; the
			// consumer given here ignores what it receives.
			StartTest.start(done, w -> {}, "project=" + folder, "connected=true", "action=initialize", "port=" + host.getPort());
			done.set(true);
			// Polls every 250 ms, for up to 10 s, until the program has connected to the host.
			long end = System.currentTimeMillis() + 10_000;
			while (!host.hasClient() && System.currentTimeMillis() < end)
				Thread.sleep(250);
			// The zip path is URL-encoded because it is a value inside the &-separated message.
			// Each model's fields carry its index as a prefix (0_, 1_), and count=2 says how many
			// indices to read.
			assertTrue(host.send("action=loadmodels&count=2&zip=" + URLEncoder.encode(zip.toString(), StandardCharsets.UTF_8)
					+ "&0_fileName=a.msz&0_modelId=A&0_renderModePano=FULL&1_fileName=b.msz&1_modelId=B&1_renderModePano=FULL&msgId=1"));
			// The answer reports each model's result under its indexed isOK key.
			String answer = atHost.poll(60, TimeUnit.SECONDS);
			assertNotNull(answer, "no answer to loadmodels");
			Map<String, String> got = MySurveyExternalConnection.decode(answer);
			assertEquals("true", got.get("0_isOK"), "the first model: " + got);
			assertEquals("true", got.get("1_isOK"), "the second model: " + got);
			AtomicInteger items = new AtomicInteger();
			// Walks every item under the imported-files group, creating the group if needed. Two
			// cylinders means each model added exactly one item.
			RvSelectionManager.getActiveProject().getDE().getSystemGroup_createIfNeeded(RvSystemDef.SystemGroup.ImportedFiles)
					.forAllItemsRecursive(item -> items.incrementAndGet());
			assertEquals(2, items.get(), "each model's cylinder is in the imported-files group");
			List<String> groups = new ArrayList<>();
			RvSelectionManager.getActiveProject().getDE().getSystemGroup_createIfNeeded(RvSystemDef.SystemGroup.ImportedFiles)
					.forAllGroupsRecursiveIncludingMe(g -> groups.add(g.name()));
			assertTrue(groups.containsAll(List.of("A", "B")), "each model's group is named by its id: " + groups);

			// the host names a loaded model by its id: hiding A takes its items out of the station views
			assertTrue(host.send("action=hidervm&id=A&msgId=2"));
			// Waits for the hidervm answer, whose ok field tells whether the id A was found.
			String hidden = atHost.poll(60, TimeUnit.SECONDS);
			assertNotNull(hidden, "no answer to hidervm");
			assertEquals("true", MySurveyExternalConnection.decode(hidden).get("ok"), "the model A by its id: " + hidden);
			AtomicInteger shown = new AtomicInteger();
			RvSelectionManager.getActiveProject().getDE().getSystemGroup_createIfNeeded(RvSystemDef.SystemGroup.ImportedFiles)
					.forAllItemsRecursive(item -> { if (item.isDrawnOnPovView()) shown.incrementAndGet(); });
			assertEquals(1, shown.get(), "B's cylinder alone is left in the station views");

			// the host names an item by its path: addselection selects it, removeselection takes it out of the selection
			RvDEItemGroup[] a = new RvDEItemGroup[1];
			// Finds A's group by name; the path used below starts with that name.
			RvSelectionManager.getActiveProject().getDE().getSystemGroup_createIfNeeded(RvSystemDef.SystemGroup.ImportedFiles)
					.forAllGroupsRecursiveIncludingMe(g -> { if (g.name().equals("A")) a[0] = g; });
			// Takes the first item found under A, which is the cylinder its model holds.
			RvDEItem cylinder = a[0].getFirstFoundItemRecursive();
			// The path is the group name followed by the item name, URL-encoded for the same
			// reason as the zip path.
			String path = URLEncoder.encode("/A/" + cylinder.getName(), StandardCharsets.UTF_8);
			assertTrue(host.send("action=addselection&path=" + path + "&msgId=3"));
			assertNotNull(atHost.poll(60, TimeUnit.SECONDS), "no answer to addselection");
			// Each answer is awaited before the selection is read, so the program has already
			// applied the request.
			assertTrue(RvSelectionManager.isElementSelected(cylinder), "A's cylinder is selected");
			assertTrue(host.send("action=removeselection&path=" + path + "&msgId=4"));
			assertNotNull(atHost.poll(60, TimeUnit.SECONDS), "no answer to removeselection");
			assertFalse(RvSelectionManager.isElementSelected(cylinder), "A's cylinder is out of the selection");
		}
	}
}
