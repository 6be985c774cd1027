package util.picking;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import resource.RvDepthBuffer.DepthBufferPointQuality;
import resource.RvDepthBuffer.DepthBufferVersion;

class RvDepthPixelTest
{
	/** A written depth pixel reads back its distance, at the precision of its range, and its place inside the pixel. */
	@Test
	void pixelValueRoundTripsDistanceAndSubPixelPosition()
	{
		final DepthBufferVersion v = DepthBufferVersion.FORMAT_V1;
		final RvDepthPixel near = new RvDepthPixel(v, RvDepthPixel.createDepthPixel(v, 65.535, 10.3, 20.8, 4000, 2000), 4000, 2000);
		assertEquals(65.535, near.getDistance(), 1e-9); // millimetres up to 65.535 m
		assertEquals(0.3125, near.getCA(), 1e-9);
		assertEquals(0.8125, near.getRA(), 1e-9);
		assertEquals(DepthBufferPointQuality.STANDARD, near.getPointQuality());

		final int far = RvDepthPixel.createDepthPixel(v, 123.456, 0, 0, 4000, 2000);
		assertEquals(123.46, RvDepthPixel.getPixelDistance(far, v), 1e-9); // then centimetres
	}
}
