package pov;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import resource.RvDepthBuffer;
import resource.RvDepthBufferPano;
import sample.SampleProject;
import tuples.Points;
import tuples.Vectors;

/** The sample's station, read back by the program's station readers: its panorama and depth buffer. */
class SampleStationTest
{
	@Test
	void sampleStationHasItsPanoramaAndDepthBuffer(@TempDir Path tmp) throws Exception
	{
		Path folder = SampleProject.write(tmp.resolve("sample"));
		Path locFile = folder.resolve("DATA").resolve(SampleProject.SITE).resolve(SampleProject.LEVEL).resolve("Stations")
				.resolve(SampleProject.STATION).resolve(SampleProject.STATION + ".loc");
		RvLocator loc = RvLocator.createLocator(locFile, null, false);
		assertTrue(loc.load(null));

		// the images the station view asks for are found where the .loc says (IMAGE DIRECTORY)
		assertTrue(loc.hasImage());
		assertTrue(loc.hasDepthBuffer());
		assertTrue(loc.imageExists(LocImageType.Z_RES_BW));
		assertTrue(loc.imageExists(LocImageType.getDepthRender()));
		// a kind of image the station has not is not reported
		assertFalse(loc.imageExists(LocImageType.Z_RES_COLOR_MASK));

		// the depth buffer gives back the wall ahead of the station (z = 0, 1.5 m away)
		RvDepthBufferPano depth = RvDepthBufferPano.create(loc.getPackPano().getResource(LocImageType.HIGH_RES_DEPTH).tryToLoadNow(),
				RvDepthBuffer.DepthBufferVersion.FORMAT_V1);
		Points.Point3d p = depth.getCoordinates(loc.matDepthToData(), new Vectors.Vector3d(0, 0, -1),
				RvDepthBuffer.DepthBufferPointQuality.anyFilterPointQuality);
		assertEquals(0, p.z, 0.01);
		assertEquals(2, p.x, 0.1);
		assertEquals(2, p.y, 0.1);
	}
}
