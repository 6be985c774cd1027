package util.georef;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import tuples.Points;

class RvMapGeoRefTest
{
	@Test
	void calibrationPointsFixTheSimilarityBetweenMapAndGround()
	{
		// 100 pixels a metre, the map turned a quarter: u goes along +z, v along -x
		RvMapGeoRef g = new RvMapGeoRef("doc", "plans/L1.png", new Points.Point2f(0, 0), new Points.Point3f(10, 0, 20), new Points.Point2f(100, 0),
				new Points.Point3f(10, 0, 21));
		assertTrue(g.isEnabled());
		assertEquals(100, g.mapPixelsPerMeter(), 1e-9);
		Points.Point3d p = g.getCoordinates(0, 100);
		assertEquals(9, p.x, 1e-9);
		assertEquals(20, p.z, 1e-9);
		Points.Point2d px = g.motorToPixel(new Points.Point3d(9.5, 3, 20.25));
		assertEquals(25, px.x, 1e-9);
		assertEquals(50, px.y, 1e-9);
		assertEquals("plans/L1_Z.png", g.mapFileNameZ());

		// edited points count only once applied
		g.setCurrentPixCoord2(new Points.Point2f(0, 0));
		assertTrue(g.isEnabled());
		g.apply();
		assertFalse(g.isEnabled());
	}
}
