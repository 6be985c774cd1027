package app.site;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sample.SampleProject;
import tuples.Points;
import util.georef.RvMapGeoRef;

/** The sample level's site map, read with the project's site structure as the top view reads it: its image and geo-reference. */
class SampleSiteMapTest
{
	@Test
	void sampleLevelHasItsGeoreferencedMap(@TempDir Path tmp) throws Exception
	{
		RvSiteStructure site = SampleProject.load(SampleProject.write(tmp.resolve("sample"))).getRelatedSiteStructure();
		RvSiteStructureNode level = site.getNodeByName(SampleProject.LEVEL);
		assertTrue(level.isSiteLevel2D());
		RvMapGeoRef geoRef = level.mapGeoRefManager().get(level.mapKeyOrderedList().get(0));
		assertSame(level.mainGeoRef(), geoRef);
		assertTrue(geoRef.isEnabled());

		RvSiteMap map = new RvSiteMap(level, geoRef);
		map.launchLoadingTasks();
		BufferedImage image = map.image().loadAsync().get(10, TimeUnit.SECONDS);
		assertEquals(9 * SampleProject.MAP_PIXELS_PER_METRE, image.getWidth());
		assertEquals(SampleProject.MAP_PIXELS_PER_METRE, map.getPixelsPerMeter(), 1e-3);
		// the station stands over the room's floor (grey), the wall z = 0 (blue) lies along the map's top
		Points.Point2d station = map.getPixelCoordinates(level.allLocatorsFlatList().get(0).position(), geoRef);
		assertEquals(0xFFB0B0B0, image.getRGB((int) station.x, (int) station.y));
		Points.Point2d wall = map.getPixelCoordinates(new Points.Point3d(4, 0, 0.05), geoRef);
		assertEquals(0xFF466EDC, image.getRGB((int) wall.x, (int) wall.y));
	}
}
