/*
 * Loads the sample project and checks that the default group of its data environment takes the
 * translated RvProject.groupRootName text as its name.
 */
package app.project;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.GraphicsEnvironment;
import java.nio.file.Path;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import sample.SampleProject;
import util.RvTranslation;

class ProjectGroupsTest
{
	@TempDir
	Path dir;

	@Test
	void theDefaultGroupOfALoadedProjectIsNamedAsTheGroupsRoot() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		MySurveyProject project = SampleProject.load(SampleProject.write(dir.resolve("sample")));
		assertEquals(RvTranslation.getString("RvProject.groupRootName"), project.getDE().getDefaultGroup().name());
	}
}
